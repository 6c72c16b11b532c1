/*
 * Extends DataManager with a second store. Print tasks and printed-menu markers go to
 * local_cache.db through cacheDbHelper, while printer records go to the LocalMisc table of the
 * inherited main database. Each print task is Java-serialized into a blob keyed by its job id, and
 * loadTasks reads back only those saved within the last 30 minutes. deleteOldBills runs the
 * parent's cleanup first, then drops cache rows older than an hour. Menu markers are upserted by
 * menu id and checked by count.
 */
package com.brinotro.diandian.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinotro.util.DeviceId;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.printing.LocalMisc;
import com.brinotro.diandian.printing.LocalContact;
import com.brinotro.diandian.ui.kitchen.printing.PrintTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public final class LocalCacheStore extends DataManager {

    /**
     * cacheDbHelper opens local_cache.db. The inherited dbHelper is the main database and still serves
     * LocalMisc.
     */
    public LocalCacheHelper cacheDbHelper;

    public LocalCacheStore(Context context) {
        super(context);
        cacheDbHelper = new LocalCacheHelper(context);
    }

    /**
     * Upserts by job id, so saving the same job again overwrites the earlier blob and resets its
     * CreateTime. Returns false if serialization throws or the row cannot be written.
     */
    public final boolean saveTask(PrintTask task) {
        SQLiteDatabase db = cacheDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", task.getJobId());
        try {
            values.put("Task", serialize(task));
        } catch (IOException e) {
            return false;
        }
        values.put("CreateTime", System.currentTimeMillis());
        // Stored zero-based: a task whose getType() is 1 is stored with Type 0.
        values.put("Type", task.getType() - 1);//从1开始
        long rows = db.replace("PrintTask", null, values);
        return rows != -1;
    }

    /**
     * Uses Java serialization, so the task and every object it references must be Serializable.
     * Otherwise writeObject throws an IOException, which makes saveTask return false.
     */
    private static byte[] serialize(Object obj) throws IOException {

        ObjectOutputStream objOut = null;
        ByteArrayOutputStream bOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            objOut = new ObjectOutputStream(bOut);
            objOut.writeObject(obj);
            return bOut.toByteArray();

        }
        finally {
            if (objOut != null) objOut.close();
            if (bOut != null) bOut.close();
        }
    }


    @Override
    public final void deleteOldBills() {
        super.deleteOldBills();
        SQLiteDatabase db = cacheDbHelper.getWritableDatabase();
        // The cutoff is now minus 3,600,000 ms, which is one hour. Tasks aged between 30 and 60
        // minutes therefore stay on disk but are no longer returned by loadTasks.
        Long cutoff = System.currentTimeMillis() - 3600 * 1000;

        db.delete("MenuPrinted", "CreateTime<?", new String[]{cutoff.toString()});
        db.delete("PrintTask", "CreateTime<?", new String[]{cutoff.toString()});
    }

    /**
     * 加载最近30分钟内保存的打印任务
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public final List<PrintTask> loadTasks() throws IOException, ClassNotFoundException {
        // Each row's blob is deserialized back into a PrintTask. Any stream or class failure
        // propagates to the caller after the cursor is closed in finally.
        SQLiteDatabase db = cacheDbHelper.getReadableDatabase();
        ArrayList<PrintTask> res = new ArrayList<>();

        // 1800 * 1000 = 1,800,000 ms, which is 30 minutes before now.
        Long cutoff = System.currentTimeMillis() - 1800 * 1000;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT ID, Task, Type FROM PrintTask WHERE CreateTime>?", new String[]{cutoff.toString()});
            // The column index is looked up once, outside the loop, and reused for every row.
            int taskIdx = cursor.getColumnIndex("Task");

            while (cursor.moveToNext()) {

                PrintTask task;
                byte[] taskData = cursor.getBlob(taskIdx);
                // A row with a null or empty blob is not skipped: it adds a null entry, so callers
                // must expect nulls in the list.
                if (taskData == null || taskData.length == 0) task = null;
                else {
                    ByteArrayInputStream in = new ByteArrayInputStream(taskData);
                    ObjectInputStream is = new ObjectInputStream(in);
                    task = (PrintTask) is.readObject();
                }
                res.add(task);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return res;
    }

    /**
     * 本地记录的打印机信息
     */
    public final boolean saveLocalMisc(ContactInfo printer) {
        // The phone is required because it is the key used to find an existing printer record.
        if (printer == null || printer.phone == null) return false;

        // If a record already exists for this phone, its contact is replaced in place. Otherwise a
        // new LocalContact is built from the device id, the current restaurant id and the stored
        // device id.
        LocalContact existedPrinter = loadMisc(printer.phone);

        LocalMisc thePrinter = null;
        try {
            if (existedPrinter == null)
                existedPrinter = new LocalContact(DeviceId.getId(), getRestaurant().id, getOrCreateDeviceId(), printer);
            else existedPrinter.contact = printer;

            // dataJson is regenerated from the contact on every save. Referer is set to the phone,
            // the same value loadMisc receives as its lookup argument.
            existedPrinter.misc.dataJson = existedPrinter.contact.toJson();
            existedPrinter.misc.referer = existedPrinter.contact.phone;
            thePrinter = existedPrinter.misc;

            thePrinter.deviceId = getOrCreateDeviceId();
            thePrinter.version = 1;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // LocalMisc 表属于主数据库
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // replace acts as an upsert on ID, so saving again for an existing record overwrites its
        // row.
        ContentValues values = new ContentValues();
        values.put("ID", thePrinter.id);
        values.put("DataJson", thePrinter.dataJson);
        values.put("Type", thePrinter.type);
        values.put("Version", thePrinter.version);
        values.put("DeviceID", thePrinter.deviceId);
        values.put("RestaurantID", thePrinter.restaurantId);
        values.put("Referer", thePrinter.referer);

        long rows = db.replace("LocalMisc", null, values);
        return rows != -1;
    }

    /**
     * Only the first matching record is used. Returns null when nothing matches.
     */
    public final LocalContact loadMisc(String printerPhone) {
        List<LocalMisc> misc = loadLocalMisc(3, printerPhone);
        LocalContact existedPrinter = null;
        if (misc.size() > 0) {
            LocalMisc thePrinter = misc.get(0);
            existedPrinter = new LocalContact(thePrinter);
        }
        return existedPrinter;
    }

    /**
     * 该菜单是否已记录为已打印
     */
    public final boolean isMenuPrinted(String menuId) {
        // COUNT(1) always yields one row, so the result is true exactly when at least one marker
        // exists for menuId.
        SQLiteDatabase db = cacheDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(1) FROM MenuPrinted WHERE ID=?", new String[]{menuId});

            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * replace refreshes CreateTime, so re-marking a menu keeps its marker for another hour before
     * deleteOldBills removes it.
     */
    public final boolean markMenuPrinted(String menuId) {
        SQLiteDatabase db = cacheDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", menuId);
        values.put("CreateTime", System.currentTimeMillis());
        long rows = db.replace("MenuPrinted", null, values);
        return rows != -1;
    }

    /**
     * Stays true for as long as the kitchen_first_run device preference reads back as null.
     */
    public final boolean isFirstRun() {
        return getDevicePref("kitchen_first_run") == null;
    }

    /**
     * Reads the device_info preferences directly and returns an empty set when nothing is stored.
     * A set returned by SharedPreferences must not be modified by callers.
     */
    public final Set<String> getCategorySettings() {
        SharedPreferences pref = context.getSharedPreferences("device_info", 0);
        Set<String> categorySettings = pref.getStringSet("kitchen_menu_category_setting", null);
        if (categorySettings == null) categorySettings = new HashSet<>();
        return categorySettings;
    }
}
