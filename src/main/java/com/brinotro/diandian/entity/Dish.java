/*
 * Models a menu dish built from a database row. It keeps the search pinyin of its caption and
 * three extra settings decoded from a JSON text column. fromCursor reads the row, writes any icon
 * blob to the cache through DataManager under a versioned file name, and calls the full
 * constructor, which computes the pinyin and parses the JSON. toInfoJson builds that JSON in the
 * format parseInfo expects. equals and hashCode both rest on id alone.
 */
package com.brinotro.diandian.entity;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.brinotro.diandian.data.DataManager;
import com.brinotro.util.DeviceId;
import com.brinotro.util.PinyinUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public final class Dish implements Serializable, Cloneable {
    // ID定义
    public String id;
    // 分类 CategoryID
    public String categoryId;
    // 名称 Caption
    public String caption;
    // 名称的拼音，用于搜索
    public String[][] pinyin;

    // 摘要，描述 Summary
    public String summary;
    // 价格 Price
    public Double price;
    // 图片文件（缓存）Icon
    public File icon;

    public File photoFile;
    //  版本控制 Version
    public Integer version;
    // 状态定义 State
    public Integer state;
    // 排列顺序
    public Integer orderFactor;

    /**
     * Object.clone makes a shallow copy, so the copy shares the pinyin array and the File objects
     * with the original. It does not throw here, because Dish implements Cloneable.
     */
    public final Dish copy() throws CloneNotSupportedException {
        return (Dish) super.clone();
    }

    public static String iconFileName(String itemId, int version) {
        // For example, itemId "A1" with version 3 gives "ICON_A1_3.jpg", so each new version gets
        // its own cache file.
        return String.format("ICON_%s_%d.jpg", itemId, version);
    }

    public static String photoFileName(String itemId, int version) {
        return String.format("PHOTO_%s_%d.jpg", itemId, version);
    }

    public static Dish createDefault() {
        // Uses a fresh id from DeviceId.newId, zero price and version, and no icon or photo. The
        // MoreInfo JSON decodes through parseInfo with both flags false.
        return new Dish(DeviceId.newId(), "null", "", "", 0.0, null, null, 0, 2, "{\"Unit\":\"个\",\"IsCurrentPrices\":\"false\",\"IsInputAmount\": \"false\"}", 0);
    }

    /**
     * Returns null instead of a Dish when the ID column is SQL NULL. A null price becomes 0.0, and
     * the other nullable columns stay null.
     */
    public static Dish fromCursor(DataManager dataManager, Cursor cursor) {
        int idIndex = cursor.getColumnIndex("ID");
        int categoryIdIndex = cursor.getColumnIndex("CategoryID");
        int captionIndex = cursor.getColumnIndex("Caption");
        int summaryIndex = cursor.getColumnIndex("Summary");
        int priceIndex = cursor.getColumnIndex("Price");
        int iconfileIndex = cursor.getColumnIndex("Icon");
        int photofileIndex = cursor.getColumnIndex("PhotoFile");
        int versionIndex = cursor.getColumnIndex("Version");
        int stateIndex = cursor.getColumnIndex("State");
        int infoIndex = cursor.getColumnIndex("MoreInfo");
        int orderFactorIndex = cursor.getColumnIndex("OrderFactor");

        String id = cursor.isNull(idIndex) ? null : cursor.getString(idIndex);
        // Read before the constructor call because the icon file name needs it. A null version is
        // named as 0, so id "A1" with no version caches to "ICON_A1_0.jpg".
        Integer version = cursor.isNull(versionIndex) ? null : cursor.getInt(versionIndex);

        return id == null ? null : new Dish(
                // String id
                id,
                // String categoryID
                cursor.isNull(categoryIdIndex) ? null : cursor.getString(categoryIdIndex),
                // String caption
                cursor.isNull(captionIndex) ? null : cursor.getString(captionIndex),
                // String summary
                cursor.isNull(summaryIndex) ? null : cursor.getString(summaryIndex),
                // DOUBLE price
                cursor.isNull(priceIndex) ? 0.0 : cursor.getDouble(priceIndex),
                // byte[] iconFile
                cursor.isNull(iconfileIndex)
                        ? null
                        : dataManager.saveToCache(cursor.getBlob(iconfileIndex), iconFileName(id, version == null ? 0 : version)),
                // String photoFile
                cursor.isNull(photofileIndex)
                        ? null
                        : new File(cursor.getString(photofileIndex)),
                // INTEGER version
                version,
                // INTEGER state
                cursor.isNull(stateIndex) ? null : cursor.getInt(stateIndex),
                // String MoreInfo
                cursor.isNull(infoIndex) ? null : cursor.getString(infoIndex),
                // INTEGER orderFactor
                cursor.isNull(orderFactorIndex) ? null : cursor.getInt(orderFactorIndex)
        );
    }


    // 数据库存取信息
    public static String toInfoJson(String unit, Boolean isCurrentPrices, Boolean isInputAmount) {
        // JSONObject.put with a null value removes the key instead of storing it. A null argument
        // therefore drops that key, and parseInfo returns false for the resulting text.
        JSONObject moreInfo = new JSONObject();
        try {
            moreInfo.put("Unit", unit);
            moreInfo.put("IsCurrentPrices", isCurrentPrices);
            moreInfo.put("IsInputAmount", isInputAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return moreInfo.toString();
    }

    // 数据库读取信息
    private boolean parseInfo(String info) {
        // Returns false for null input or for text missing any of the three keys. Keys are
        // assigned as soon as each is read, so a missing later key leaves the earlier ones updated
        // and the rest at their defaults.
        if (info != null) {
            try {
                JSONObject moreInfo = new JSONObject(info);
                this.unit = moreInfo.getString("Unit");
                this.currentPrices = moreInfo.getBoolean("IsCurrentPrices");
                this.inputAmount = moreInfo.getBoolean("IsInputAmount");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public Dish() {
    }

    public final boolean hasFlag(int flag) {
        // Tests bits of state. For example, state 3 with flag 1 gives true, and state 2 with flag
        // 1 gives false. A null state never has a flag.
        return state != null && (state & flag) != 0;
    }

    public final boolean matchesSearch(String key) {
        return PinyinUtils.matches(key, pinyin);
    }

    public final String displayCaption() {
        return currentPrices ? String.format("%s(时)", caption) : caption;
    }

    public final void setCaption(String name) {
        // Change the caption through this method: assigning the public field directly leaves
        // pinyin matching the old caption, and matchesSearch would then use it.
        this.caption = name;
        pinyin = PinyinUtils.toPinyin(name);
    }

    public Dish(String id, String categoryId, String caption, String summary, Double price,
                      File iconFile, File photoFile, Integer version, Integer state, String info, Integer orderFactor) {
        super();
        this.id = id;
        this.categoryId = categoryId;
        this.caption = caption;
        this.pinyin = PinyinUtils.toPinyin(caption);
        this.summary = summary;
        this.price = price;
        this.icon = iconFile;
        this.photoFile = photoFile;
        this.version = version;
        this.state = state;
        this.orderFactor=orderFactor;
        // Java runs the field initializers at the bottom of the class right after super(), before
        // this body. So if info is null or incomplete, the defaults false, false and "份" remain.
        parseInfo(info);
    }

    @Override
    public final boolean equals(Object o) {
        // Null gives false and the same reference gives true. Another Dish is equal when the ids
        // match, which needs this id to be non-null. Any other type falls to Object.equals, which
        // compares identity and so returns false here.
        return o == null ? false : this == o ? true : o instanceof Dish ? id.equals(((Dish) o).id) : super.equals(o);
    }

    @Override
    public final int hashCode() {
        return id.hashCode();
    }

    public Boolean currentPrices = false;
    public Boolean inputAmount = false;
    public String unit="份";
}
