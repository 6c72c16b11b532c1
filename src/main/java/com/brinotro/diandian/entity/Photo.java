/*
 * Builds a restaurant photo record from a cursor row. It copies the image blob into a cache file
 * through DataManager and keeps only the resulting File. The caller supplies the DataManager and
 * owns the cursor, whose current row is read.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;

import com.brinotro.diandian.data.DataManager;

import java.io.File;
import java.io.Serializable;

public final class Photo implements Serializable {
    public String id;

    public String restaurantId;
    public File photo;
    public Integer version;

    public static Photo fromCursor(DataManager dataManager, Cursor cursor) {

        int idIndex = cursor.getColumnIndex("ID");
        int restaurantIdIndex = cursor.getColumnIndex("RestaurantID");
        int photoIndex = cursor.getColumnIndex("Photo");
        int versionIndex = cursor.getColumnIndex("Version");

        String id = null;
        if (!cursor.isNull(idIndex)) {
            id = cursor.getString(idIndex);
        }
        String restaurantId = null;
        if (!cursor.isNull(restaurantIdIndex))
            restaurantId = cursor.getString(restaurantIdIndex);

        // 照片数据写入缓存文件
        File photo = null;
        if (!cursor.isNull(photoIndex))
            photo = dataManager.saveToCache(cursor.getBlob(photoIndex),
                    id + ".jpg");

        Integer version = null;
        if (!cursor.isNull(versionIndex))
            version = cursor.getInt(versionIndex);

        // Unlike Dish.fromCursor, a null id still produces an object.
        return new Photo(id, restaurantId, photo, version);
    }

    public Photo() {
    }

    public Photo(String id, String restaurantId, File photo, Integer version) {
        this.id = id;
        this.restaurantId = restaurantId;
        this.photo = photo;
        this.version = version;
    }
}
