/*
 * Holds a restaurant row read from a database cursor, including version counters, a level and two
 * timestamps. fromCursor looks up each of the ten columns by name and keeps SQL NULL as Java null.
 * It treats the two time columns as epoch milliseconds stored as longs, turns them into
 * java.sql.Date, and passes everything to the full constructor. The single-argument constructor
 * sets only id and leaves every other field null.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;

import java.io.Serializable;
import java.sql.Date;

public final class Restaurant implements Serializable {

    public String id;
    public String name;
    public String info;
    public String owner;
    public String authPassword;
    public Integer version;
    public Integer lastVersion;
    public Integer level;
    public Date lastLevelTime;
    public Date expireDate;

    /**
     * Reads only the current row. Any column holding SQL NULL gives a null field, so callers must
     * null-check version, lastVersion, level and both dates before unboxing or comparing them.
     */
    public static Restaurant fromCursor(Cursor cursor) {

        int idIndex = cursor.getColumnIndex("ID");
        int nameIndex = cursor.getColumnIndex("Name");
        int infoIndex = cursor.getColumnIndex("Info");
        int ownerIndex = cursor.getColumnIndex("Owner");
        int authPasswordIndex = cursor.getColumnIndex("AuthPassword");
        int versionIndex = cursor.getColumnIndex("Version");
        int lastVersionIndex = cursor.getColumnIndex("LastVersion");
        int levelIndex = cursor.getColumnIndex("Level");
        int lastLevelTimeIndex = cursor.getColumnIndex("LastLevelTime");
        int expireDateIndex = cursor.getColumnIndex("ExpireDate");

        String id = null;
        if (!cursor.isNull(idIndex))
            id = cursor.getString(idIndex);

        String name = null;
        if (!cursor.isNull(nameIndex))
            name = cursor.getString(nameIndex);

        String info = null;
        if (!cursor.isNull(infoIndex))
            info = cursor.getString(infoIndex);

        String owner = null;
        if (!cursor.isNull(ownerIndex))
            owner = cursor.getString(ownerIndex);

        String authPassword = null;
        if (!cursor.isNull(authPasswordIndex))
            authPassword = cursor.getString(authPasswordIndex);

        Integer version = null;
        if (!cursor.isNull(versionIndex))
            version = cursor.getInt(versionIndex);

        Integer lastVersion = null;
        if (!cursor.isNull(lastVersionIndex))
            lastVersion = cursor.getInt(lastVersionIndex);

        Integer level = null;
        if (!cursor.isNull(levelIndex))
            level = cursor.getInt(levelIndex);

        Date lastLevelTime = null;
        // Read with getLong so values beyond int range survive. A stored 0 gives the epoch start;
        // only SQL NULL gives null.
        if (!cursor.isNull(lastLevelTimeIndex))
            lastLevelTime = new Date(cursor.getLong(lastLevelTimeIndex));

        Date expireDate = null;
        if (!cursor.isNull(expireDateIndex))
            expireDate = new Date(cursor.getLong(expireDateIndex));

        // The arguments follow the constructor's parameter order, which here matches the field
        // order.
        return new Restaurant(id, name, info, owner, authPassword, version, lastVersion, level,
                lastLevelTime, expireDate);
    }

    public Restaurant() {
    }

    public Restaurant(String id, String name, String info, String owner, String authPassword, Integer version, Integer lastVersion, Integer level, Date lastLevelTime, Date expireDate) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.owner = owner;
        this.authPassword = authPassword;
        this.version = version;
        this.lastVersion = lastVersion;
        this.level = level;
        this.lastLevelTime = lastLevelTime;
        this.expireDate = expireDate;
    }

    public Restaurant(String id) {
        this.id = id;
    }
}
