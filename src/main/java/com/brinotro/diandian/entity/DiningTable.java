/*
 * Carries one dining-table row taken from a database cursor. fromCursor resolves each column by
 * name, keeps SQL NULL as Java null for every field, and hands the values to the full constructor.
 * The no-argument constructor leaves all fields null, and they can then be set directly because
 * all of them are public.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;

import java.io.Serializable;

public final class DiningTable implements Serializable {
    public String id;
    public String restaurantId;
    public String name;
    /**
     * An Integer rather than an int, so a missing chair count stays distinct from zero.
     */
    public Integer numOfChair;
    public Integer version;
    public String qrCode;

    /**
     * Uses the cursor's current row and neither advances nor closes it, so the caller keeps
     * ownership of the cursor.
     */
    public static DiningTable fromCursor(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("ID");
        int nameIndex = cursor.getColumnIndex("Name");
        int numOfChairIndex = cursor.getColumnIndex("NumOfChair");
        int restaurantIdIndex = cursor.getColumnIndex("RestaurantID");
        int versionIndex = cursor.getColumnIndex("Version");
        int qrcodeIndex = cursor.getColumnIndex("QRCode");

        String id = null;
        if (!cursor.isNull(idIndex))
            id = cursor.getString(idIndex);

        String name = null;
        if (!cursor.isNull(nameIndex))
            name = cursor.getString(nameIndex);

        Integer numOfChair = null;
        if (!cursor.isNull(numOfChairIndex))
            numOfChair = cursor.getInt(numOfChairIndex);

        String restaurantId = null;
        if (!cursor.isNull(restaurantIdIndex))
            restaurantId = cursor.getString(restaurantIdIndex);

        Integer version = null;
        if (!cursor.isNull(versionIndex))
            version = cursor.getInt(versionIndex);

        String qrCode = null;
        if (!cursor.isNull(qrcodeIndex))
            qrCode = cursor.getString(qrcodeIndex);

        // The argument order follows the constructor, which puts restaurantId second and name
        // third, not the order in which the columns were read.
        return new DiningTable(id, restaurantId, name, numOfChair, version, qrCode);
    }


    public DiningTable() {
    }

    public DiningTable(String id, String restaurantId, String name, Integer numOfChair, Integer version, String qrCode) {
        this.id = id;
        this.restaurantId = restaurantId;
        this.name = name;
        this.numOfChair = numOfChair;
        this.version = version;
        this.qrCode = qrCode;
    }
}
