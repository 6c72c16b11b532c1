/*
 * Represents one row of synced data: an id, a JSON payload, a type, a version, a restaurant id and
 * a referer. fromCursor builds it from the cursor's current row by column name. The model classes
 * then parse dataJson into their own types.
 */
package com.brinotro.diandian.model;

import android.database.Cursor;

import java.io.Serializable;

public final class SyncRecord implements Serializable {
    public String  recordId;
    public String  dataJson;
    public Integer type;
    public Integer version;
    public String  restaurantId;
    public String  referer;

    public SyncRecord(String recordId, String dataJson, Integer type, Integer version, String restaurantId, String referer) {
        this.recordId = recordId;
        this.dataJson     = dataJson;
        this.type         = type;
        this.version      = version;
        this.restaurantId = restaurantId;
        this.referer      = referer;
    }

    /**
     * Reads the row the cursor is positioned on. SQL NULL columns become Java null rather than 0
     * or an empty string, so type and version use Integer to hold that null.
     */
    public static SyncRecord fromCursor(Cursor c) {
        int colId       = c.getColumnIndex("ID");
        int colDataJson = c.getColumnIndex("DataJson");
        int colType     = c.getColumnIndex("Type");
        int colVersion  = c.getColumnIndex("Version");
        int colRest     = c.getColumnIndex("RestaurantID");
        int colReferer  = c.getColumnIndex("Referer");

        return new SyncRecord(
                c.isNull(colId)       ? null : c.getString(colId),
                c.isNull(colDataJson) ? null : c.getString(colDataJson),
                c.isNull(colType)     ? null : c.getInt(colType),
                c.isNull(colVersion)  ? null : c.getInt(colVersion),
                c.isNull(colRest)     ? null : c.getString(colRest),
                c.isNull(colReferer)  ? null : c.getString(colReferer));
    }
}
