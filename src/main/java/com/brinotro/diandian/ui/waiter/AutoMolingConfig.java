/*
 * Stores three settings read from a JSON string under the keys AutoMoling, MolingUnit and
 * MolingMode, and toJson writes them back under the same keys, so the constructor can parse its
 * output again.
 */
package com.brinotro.diandian.ui.waiter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AutoMolingConfig {

    boolean autoMoling = false;
    int molingUnit = 0;
    int molingMode = 0;

    /**
     * Null input keeps the defaults false, 0 and 0. If parsing stops at a bad or missing key,
     * fields read before that key keep their values and the rest keep their defaults.
     */
    public AutoMolingConfig(String config) {
        if (config != null) {
            try {
                JSONObject json = new JSONObject(config);
                this.autoMoling = json.getBoolean("AutoMoling");
                this.molingUnit = json.getInt("MolingUnit");
                this.molingMode = json.getInt("MolingMode");
            } catch (JSONException e) {
            }
        }
    }

    public final String toJson() {
        JSONObject json = new JSONObject();
        String result = null;
        try {
            json.put("AutoMoling", this.autoMoling);
            json.put("MolingUnit", this.molingUnit);
            json.put("MolingMode", this.molingMode);
            result = json.toString();
        } catch (JSONException e) {
        }
        return result;
    }
}
