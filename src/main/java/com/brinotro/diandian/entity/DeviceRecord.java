/*
 * Holds one row of the Device table and builds it from a database Cursor. Every column is looked
 * up by name, so the order of columns in the query does not matter, but each one must be in it.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;

import java.io.Serializable;

public final class DeviceRecord implements Serializable {
    public String id;
    public String name;
    public Integer type;
    public Integer version;
    public Integer billLastVersion;
    public String restaurantId;
    public Integer state;

    public DeviceRecord(String id, String name, Integer type, Integer version, Integer billLastVersion, String restaurantId, Integer state) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.version = version;
        this.billLastVersion = billLastVersion;
        this.restaurantId = restaurantId;
        this.state = state;
    }

    /**
     * Reads the cursor's current row only, so the caller must move the cursor onto a row first.
     * Each SQL NULL becomes a null field instead of 0 or an empty string. For example, a device
     * row with no BillLastVersion gives billLastVersion == null. getColumnIndex returns -1 for a
     * column the query did not select.
     */
    public static DeviceRecord fromCursor(Cursor c) {
        int indexID = c.getColumnIndex("ID");
        int indexName = c.getColumnIndex("Name");
        int indexType = c.getColumnIndex("Type");
        int indexVersion = c.getColumnIndex("Version");
        int indexBillLastVersion = c.getColumnIndex("BillLastVersion");
        int indexRestaurantID = c.getColumnIndex("RestaurantID");
        int indexState = c.getColumnIndex("State");
        String id = c.isNull(indexID) ? null : c.getString(indexID);
        String name = c.isNull(indexName) ? null : c.getString(indexName);
        Integer type = c.isNull(indexType) ? null : c.getInt(indexType);
        Integer version = c.isNull(indexVersion) ? null : c.getInt(indexVersion);
        Integer billLastVersion = c.isNull(indexBillLastVersion) ? null : c.getInt(indexBillLastVersion);
        String restaurantId = c.isNull(indexRestaurantID) ? null : c.getString(indexRestaurantID);
        Integer state = c.isNull(indexState) ? null : c.getInt(indexState);
        return new DeviceRecord(id, name, type, version, billLastVersion, restaurantId, state);
    }
}
