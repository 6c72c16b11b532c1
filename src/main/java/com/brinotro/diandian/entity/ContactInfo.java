/*
 * Holds a contact name, phone and address and converts them to and from a flat JSON object. Both
 * directions use the lowercase keys name, phone and address, so the output of toJson parses back
 * into the same fields.
 */
package com.brinotro.diandian.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactInfo implements Serializable {
    public String address;
    public String phone;
    public String name;

    public ContactInfo(String name, String phone, String address) {
        this.name = name;
        this.phone = phone;
        this.address = address;
    }

    /**
     * Prints the stack trace and returns null when json is not a valid JSON object. A missing key
     * leaves that field null rather than failing.
     */
    public static ContactInfo parse(String json) {
        ContactInfo info = null;
        try {
            JSONObject obj = new JSONObject(json);
            String phone = null;
            String name = null;
            String address = null;
            if (obj.has("phone")) {
                phone = obj.getString("phone");
            }
            if (obj.has("name")) {
                name = obj.getString("name");
            }
            if (obj.has("address")) {
                address = obj.getString("address");
            }
            info = new ContactInfo(name, phone, address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns null only if building the JSON fails. org.json's put with a null value removes the
     * key, so null fields are left out of the output.
     */
    public String toJson() {
        String raw = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", name);
            obj.put("phone", phone);
            obj.put("address", address);
            raw = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return raw;
    }
}
