/*
 * Creates and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. The
 * framework calls onCreate on a database with no schema yet, and calls onUpgrade when the stored
 * version is below DATABASE_VERSION. onCreate builds all eleven tables in their current layout.
 * onUpgrade either rebuilds everything (old versions below 5) or applies the added columns and
 * tables step by step, so both paths must end at the same schema. A table change therefore belongs
 * in onCreate and in a new guarded block in onUpgrade, with DATABASE_VERSION raised.
 */
package com.brinotro.diandian.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "local.db";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version as
     * oldVersion. For example, a file at 8 then runs the <9, <10 and <11 steps.
     */
    private static final int DATABASE_VERSION = 11;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the latest layout directly, so a fresh install never runs the ALTER steps. It is also
     * called from onUpgrade after the old tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHAR(32) and VARCHAR(n) get SQLite's TEXT affinity, so the lengths are not enforced.
        db.execSQL("CREATE TABLE Restaurant(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "Name VARCHAR(120), " +
                "Info TEXT, " +
                "Owner VARCHAR(100), " +
                "AuthPassword VARCHAR(32), " +
                "Version INTEGER, " +
                "LastVersion INTEGER, " +
                "`Level` INT, " +
                "`LastLevelTime` TIMESTAMP, " +
                "`ExpireDate` TIMESTAMP" +
                ")");
        db.execSQL("CREATE TABLE RestaurantPhoto(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "RestaurantID CHAR(32), " +
                "Photo BLOB, " +
                "Version INTEGER" +
                ")");
        db.execSQL("CREATE TABLE DinningTable(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "Name VARCHAR(20), " +
                "NumOfChair INTEGER, " +
                "RestaurantID CHAR(32), " +
                "QRCode TEXT, " +
                "Version INTEGER" +
                ")");
        db.execSQL("CREATE TABLE MenuCategory(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "Caption VARCHAR(20), " +
                "RestaurantID CHAR(32), " +
                "Version INTEGER, " +
                "OrderFactor INTEGER" +
                ")");
        db.execSQL("CREATE TABLE Menu(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "CategoryID CHAR(32)," +
                "Caption VARCHAR(20), " +
                "Summary VARCHAR(300), " +
                "Price double, " +
                "Icon BLOB, " +
                "PhotoFile VARCHAR(300), " +
                "Version INTEGER, " +
                "State INTEGER, " +
                "MoreInfo TEXT, " +
                "OrderFactor INTEGER" +
                ")");
        // LocalBill.fromCursor reads CreateTime with getLong and wraps it in a Date, so this
        // column holds epoch milliseconds rather than a text timestamp.
        db.execSQL("CREATE TABLE LocalBill(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "RestaurantID CHAR(32), " +
                "TableName VARCHAR(20), " +
                "Data TEXT, " +
                "Remark VARCHAR(50), " +
                "CreateTime TIMESTAMP, " +
                "State INTEGER, " +
                "Version INTEGER, " +
                "Type INTEGER" +
                ")");
        // Keyed by RecordID rather than an ID column, so there is one row per deleted record id.
        // The columns match the DeleteRecord entity's fields.
        db.execSQL("CREATE TABLE DeleteRecord(" +
                "RecordID VARCHAR(100) PRIMARY KEY, " +
                "Type INTEGER, " +
                "Version INTEGER, " +
                "RestaurantID CHAR(32)" +
                ")");
        // DeviceRecord.fromCursor reads these columns by name.
        db.execSQL("CREATE TABLE Device(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "Name VARCHAR(50), " +
                "Type INTEGER, " +
                "Version INTEGER, " +
                "BillLastVersion INTEGER, " +
                "RestaurantID CHAR(32), " +
                "State INTEGER" +
                ")");
        db.execSQL("CREATE TABLE LocalDevice(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "LastVersion INTEGER" +
                ")");
        db.execSQL("CREATE TABLE Misc(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "DataJson TEXT, " +
                "Type INTEGER, " +
                "Version INTEGER, " +
                "RestaurantID CHAR(32), " +
                "Referer CHAR(32)" +
                ")");
        // Same columns as Misc plus DeviceID.
        db.execSQL("CREATE TABLE LocalMisc(" +
                "ID CHAR(32) PRIMARY KEY, " +
                "DataJson TEXT, " +
                "Type INTEGER, " +
                "Version INTEGER, " +
                "RestaurantID CHAR(32), " +
                "DeviceID CHAR(32), " +
                "Referer CHAR(32)" +
                ")");
    }

    /**
     * Version is logged on every upgrade call. Each path must leave the same tables and columns
     * that onCreate makes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("SQLITE", "onUpgrade");
        // Below version 5, local data is discarded: tables are dropped without IF EXISTS, then
        // recreated by onCreate. Misc is dropped only when oldVersion is exactly 4, and LocalMisc
        // is never dropped here. Because onCreate then creates both, a file older than 4 must not
        // already hold them.
        if (oldVersion < 5) {
            db.execSQL("DROP TABLE Restaurant");
            db.execSQL("DROP TABLE RestaurantPhoto");
            db.execSQL("DROP TABLE DinningTable");
            db.execSQL("DROP TABLE MenuCategory");
            db.execSQL("DROP TABLE Menu");
            db.execSQL("DROP TABLE LocalBill");
            db.execSQL("DROP TABLE DeleteRecord");
            db.execSQL("DROP TABLE Device");
            db.execSQL("DROP TABLE LocalDevice");
            if (4 == oldVersion) {
                db.execSQL("DROP TABLE Misc");
            }
            onCreate(db);
        } else {
            // Versions 5 to 10 take this path. The checks are separate ifs rather than else-ifs,
            // so a file at 6 runs the <7, <8, <9, <10 and <11 steps in that order.
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE Menu ADD MoreInfo TEXT");
            }
            if (oldVersion < 7) {
                // Must stay identical to the LocalMisc DDL in onCreate.
                db.execSQL("CREATE TABLE LocalMisc(" +
                        "ID CHAR(32) PRIMARY KEY, " +
                        "DataJson TEXT, " +
                        "Type INTEGER, " +
                        "Version INTEGER, " +
                        "RestaurantID CHAR(32), " +
                        "DeviceID CHAR(32), " +
                        "Referer CHAR(32)" +
                        ")");
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE MenuCategory ADD OrderFactor INTEGER");
                db.execSQL("ALTER TABLE Menu ADD OrderFactor INTEGER");
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE Misc ADD Referer CHAR(32)");
            }
            if (oldVersion < 10) {
                // Rows already in LocalBill get NULL in this new column, which
                // LocalBill.fromCursor reads as 0.
                db.execSQL("ALTER TABLE LocalBill ADD Type INTEGER");
            }
            if (oldVersion < 11) {
                // These steps add the three columns that onCreate declares with backquotes.
                db.execSQL("ALTER TABLE 'Restaurant' ADD 'Level' INT");
                db.execSQL("ALTER TABLE 'Restaurant' ADD 'LastLevelTime' TIMESTAMP");
                db.execSQL("ALTER TABLE 'Restaurant' ADD 'ExpireDate' TIMESTAMP");
            }
        }
    }
}
