/*
 * Wraps a single name and converts it to and from a JSON object with one "name" key.
 */
package com.brinotro.diandian.entity;

import org.json.JSONException;
import org.json.JSONObject;

public final class NamedItem {
	public String name;

	public NamedItem(String name) {
		this.name = name;
	}
	
	/**
	 * Returns null when reading "name" throws, including when the key is absent.
	 */
	public static NamedItem fromJson(JSONObject json) {
		NamedItem val = null;
        try {
        	String name=json.getString("name");
            val = new NamedItem(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
	}
	
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
        try {
            // A null name produces an empty object, which fromJson turns back into null.
            if (name != null)
                json.put("name", name);   
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
	}
}
