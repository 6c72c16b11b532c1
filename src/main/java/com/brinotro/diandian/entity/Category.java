/*
 * Holds one category row read from a database cursor as a plain value object. fromCursor looks up
 * each column by name, maps SQL NULL to Java null, and passes the values to the full constructor.
 * toString returns the caption, so the object can be shown wherever a string is expected.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;

import java.io.Serializable;

public final class Category implements Serializable {

    public String id;
    public String caption;
    public String restaurantId;
    public Integer version;
    public Integer orderFactor;

    /**
     * Reads only the cursor's current row, so the caller positions the cursor first. A SQL NULL in
     * any column gives a null field, and no field gets a default.
     */
    public static Category fromCursor(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("ID");
        int captionIndex = cursor.getColumnIndex("Caption");
        int restaurantIdIndex = cursor.getColumnIndex("RestaurantID");
        int versionIndex = cursor.getColumnIndex("Version");
        int orderFactorIndex = cursor.getColumnIndex("OrderFactor");

        String id = null;
        if (!cursor.isNull(idIndex))
            id = cursor.getString(idIndex);

        String caption = null;
        if (!cursor.isNull(captionIndex))
            caption = cursor.getString(captionIndex);

        String restaurantId = null;
        if (!cursor.isNull(restaurantIdIndex))
            restaurantId = cursor.getString(restaurantIdIndex);

        Integer version = null;
        if (!cursor.isNull(versionIndex))
            version = cursor.getInt(versionIndex);

        Integer orderFactor = null;
        if (!cursor.isNull(orderFactorIndex))
            orderFactor = cursor.getInt(orderFactorIndex);

        // The constructor takes restaurantId before caption, which differs from the field order
        // above, so arguments must follow the constructor's signature.
        return new Category(id, restaurantId, caption, version, orderFactor);
    }

    public Category() {
    }

    public Category(String id, String restaurantId, String caption, Integer version, Integer orderFactor) {
        this.id = id;
        this.restaurantId = restaurantId;
        this.caption = caption;
        this.version = version;
        this.orderFactor = orderFactor;
    }

    @Override
    public final String toString() {
        // Returns null when caption is null.
        return caption;
    }
}
