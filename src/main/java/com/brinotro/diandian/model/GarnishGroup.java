/*
 * Models a group of garnishes with a required flag, built from a SyncRecord whose dataJson holds
 * an isRequired boolean and a garnishs array. fromRecord parses each array element through
 * Garnish.fromJson and attaches the record's id. toJson writes the same two keys back, so its
 * output can be stored as a record's dataJson and read again.
 */
package com.brinotro.diandian.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * recordId comes from the record, not from the JSON.
 */
public final class GarnishGroup implements Serializable {
    public String          recordId;
    public boolean         required;
    public List<Garnish>   garnishes;

    private GarnishGroup(String recordId, boolean required, List<Garnish> garnishes) {
        this.recordId  = recordId;
        this.required  = required;
        this.garnishes = garnishes;
    }

    /**
     * Not required, with no record id and an empty mutable list.
     */
    public static GarnishGroup empty() {
        return new GarnishGroup(null, false, new ArrayList<Garnish>());
    }

    /**
     * Returns null for a null record, for invalid JSON, or when isRequired or garnishs is missing.
     * An exception partway through the loop discards the whole group.
     */
    public static GarnishGroup fromRecord(SyncRecord r) {
        if (r != null) {
            try {
                JSONObject       jsonObject = new JSONObject(r.dataJson);
                boolean          required   = jsonObject.getBoolean("isRequired");
                List<Garnish>    garnishes  = new ArrayList<Garnish>();

                JSONArray jsonGarnishes = jsonObject.getJSONArray("garnishs");

                for (int i = 0; i < jsonGarnishes.length(); ++i) {
                    JSONObject jsonGarnish = jsonGarnishes.getJSONObject(i);
                    // Each element is turned back into text because Garnish.fromJson takes a
                    // string, not a JSONObject.
                    garnishes.add(Garnish.fromJson(jsonGarnish.toString()));
                }

                return new GarnishGroup(r.recordId, required, garnishes);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * recordId is not written, because fromRecord takes it from the record. Returns null on
     * failure.
     */
    public String toJson() {
        String     strJson    = null;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("isRequired", required);

            JSONArray jsonGarnishs = new JSONArray();

            for (Garnish g : garnishes) {
                jsonGarnishs.put(g.toJson());
            }

            jsonObject.put("garnishs", jsonGarnishs);

            strJson = jsonObject.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return strJson;
    }
}
