/*
 * Models a list of strings read from a SyncRecord whose dataJson is a JSON array, keeping the
 * record as its source.
 */
package com.brinotro.diandian.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class StringList implements Serializable {
    public ArrayList<String> items  = new ArrayList<String>();
    private SyncRecord       source = null;

    public StringList() {
    }

    public static StringList fromRecord(SyncRecord record) {
        StringList list = new StringList();
        return list.load(record) ? list : null;
    }

    /**
     * items is cleared first, so a failure partway through leaves only the elements read before it
     * and returns false.
     */
    private boolean parseItems(String jsonStr) {
        items.clear();
        try {
            JSONArray jsonItems = new JSONArray(jsonStr);
            for (int i = 0; i < jsonItems.length(); ++i) {
                items.add(jsonItems.getString(i));
            }

            return true;
        }
        catch (JSONException e) {
            return false;
        }
    }

    /**
     * The record is kept as source even when it is null or fails to parse.
     */
    public boolean load(SyncRecord record) {
        source = record;
        return record == null ? false : parseItems(record.dataJson);
    }
}
