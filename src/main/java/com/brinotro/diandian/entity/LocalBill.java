/*
 * A bill as kept in the LocalBill table and as exchanged in JSON, plus nested types recording how
 * it was paid. fromCursor reads a database row. fromJson reads one object from a Gson streaming
 * JsonReader and insists on the required fields. PaymentChannel.readList and writeList move a JSON
 * array of payments, handing each optional "detail" object to a PaymentDetail implementation. On
 * both read paths a missing or null type becomes 0.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalBill implements Serializable {
    public String id;
    public String restaurantId;
    public String tableName;
    public String data;
    public String remark;
    public Date createTime;
    /**
     * Only fromJson fills this, from "LastModifyTime". The table has no such column and both
     * constructors leave it null.
     */
    public Long lastModifyTime;
    public Integer state;
    public Integer version;
    public Integer type;

    /**
     * Leaves every field null.
     */
    public LocalBill() {
    }

    public LocalBill(String id, String restaurantId, String tableName, String data, String remark, Date createTime, Integer state, Integer version, Integer type) {
        this.id = id;
        this.restaurantId = restaurantId;
        this.tableName = tableName;
        this.data = data;
        this.remark = remark;
        this.createTime = createTime;
        this.state = state;
        this.version = version;
        this.type = type;
    }

    /**
     * Maps the cursor's current row by column name. NULL becomes null for every field except Type,
     * which becomes 0. Rows that gained the Type column through the version-10 upgrade therefore
     * read as type 0.
     */
    public static LocalBill fromCursor(Cursor c) {
        int indexID = c.getColumnIndex("ID");
        int indexRestaurantID = c.getColumnIndex("RestaurantID");
        int indexTableName = c.getColumnIndex("TableName");
        int indexData = c.getColumnIndex("Data");
        int indexRemark = c.getColumnIndex("Remark");
        int indexCreateTime = c.getColumnIndex("CreateTime");
        int indexState = c.getColumnIndex("State");
        int indexVersion = c.getColumnIndex("Version");
        int indexType = c.getColumnIndex("Type");

        String id = c.isNull(indexID) ? null : c.getString(indexID);
        String restaurantId = c.isNull(indexRestaurantID) ? null : c.getString(indexRestaurantID);
        String tableName = c.isNull(indexTableName) ? null : c.getString(indexTableName);
        String data = c.isNull(indexData) ? null : c.getString(indexData);
        String remark = c.isNull(indexRemark) ? null : c.getString(indexRemark);
        // The stored long is taken as epoch milliseconds.
        Date createTime = c.isNull(indexCreateTime) ? null : new Date(c.getLong(indexCreateTime));
        Integer state = c.isNull(indexState) ? null : c.getInt(indexState);
        Integer version = c.isNull(indexVersion) ? null : c.getInt(indexVersion);
        Integer type = c.isNull(indexType) ? 0 : c.getInt(indexType);

        return new LocalBill(id, restaurantId, tableName, data, remark, createTime, state, version, type);
    }

    /**
     * Consumes exactly one JSON object, so the reader must sit at its opening brace. Keys are
     * matched case-sensitively, and the id comes from "_id", not "ID". Only Remark and Type may
     * hold JSON null; a null under any other recognised key makes the reader's nextString,
     * nextLong or nextInt throw.
     */
    public static LocalBill fromJson(JsonReader jr) throws IOException {
        String billID = null;
        String restaurantID = null;
        String tableName = null;
        String billData = null;
        String remark = null;
        Long createTime = null;
        Long lastModifyTime = null;
        Integer state = null;
        Integer version = null;
        // Starts at 0, so an absent or null "Type" yields 0, the same default fromCursor uses.
        Integer type = 0;
        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            if (name.equals("_id")) {
                billID = jr.nextString();
            } else if (name.equals("RestaurantID")) {
                restaurantID = jr.nextString();
            } else if (name.equals("TableName")) {
                tableName = jr.nextString();
            } else if (name.equals("Data")) {
                billData = jr.nextString();
            } else if (name.equals("Remark") && jr.peek() != JsonToken.NULL) {
                remark = jr.nextString();
            } else if (name.equals("CreateTime")) {
                createTime = jr.nextLong();
            } else if (name.equals("LastModifyTime")) {
                lastModifyTime = jr.nextLong();
            } else if (name.equals("State")) {
                state = jr.nextInt();
            } else if (name.equals("Version")) {
                version = jr.nextInt();
            } else if (name.equals("Type") && jr.peek() != JsonToken.NULL) {
                type = jr.nextInt();
            } else {
                // unknown keys and null Remark/Type values are skipped
                jr.skipValue();
            }
        }
        jr.endObject();
        // The check runs after endObject, so the whole object is consumed even when it throws.
        // Remark, LastModifyTime and Type are the only optional values.
        if (null == billID || null == restaurantID || null == tableName || null == billData ||
                null == createTime || null == state || null == version) {
            throw new NullPointerException(String.format("Bill ID(%s)/RestaurantID/TableName/Data/CreateTime/State/DeviceID/Version not be null!", billID));
        }
        LocalBill bill = new LocalBill(billID, restaurantID, tableName, billData, remark, new Date(createTime), state, version, type);
        bill.lastModifyTime = lastModifyTime;
        return bill;
    }

    /**
     * One payment toward a bill: a channel code, a display name, the amount paid, the cashier and
     * optional channel-specific detail.
     */
    public static final class PaymentChannel implements Serializable {
        public int channel;
        public String channelName;
        public double paidMoney; // 实际支付金额
        /**
         * Private with no accessor in this class, so writeList is the only place that reads it.
         */
        private String casher; // 结账员
        public PaymentDetail detail;

        public PaymentChannel(int channel, String channelName, double paidMoney, String casher, PaymentDetail detail) {
            this.channel = channel;
            // A null name is replaced by one fixed label for channel 1 and another for every other
            // code, so channelName is never null after construction.
            if (null == channelName) {
                if (channel == 1) {
                    channelName = "微信点餐";
                } else {
                    channelName = "现金";
                }
            }
            this.channelName = channelName;
            this.paidMoney = paidMoney;
            this.casher = casher;
            this.detail = detail;
        }

        /**
         * Reads a JSON array of channel objects. An entry lacking channel, paid_money or casher is
         * dropped without error; for example, [{"channel":1,"paid_money":5.0}] returns an empty
         * list. Unknown keys are skipped, and any "detail" object is parsed as WeixinDetail.
         */
        public static List<PaymentChannel> readList(JsonReader jr) throws IOException {
            List<PaymentChannel> channels = new ArrayList<>();
            jr.beginArray();
            while (jr.hasNext()) {
                jr.beginObject();
                Integer channel = null;
                String channelName = null;
                Double paidMoney = null;
                String casher = null;
                WeixinDetail weixinDetail = null;
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    if (name.equals("channel")) {
                        channel = jr.nextInt();
                    } else if (name.equals("channel_name")) {
                        channelName = jr.nextString();
                    } else if (name.equals("paid_money")) {
                        paidMoney = jr.nextDouble();
                    } else if (name.equals("casher")) {
                        casher = jr.nextString();
                    } else if (name.equals("detail")) {
                        weixinDetail = WeixinDetail.fromJson(jr);
                    } else {
                        jr.skipValue();
                    }
                }
                // Dropped entries have still had all their keys read, and endObject runs either
                // way, so the reader stays in step for the next element.
                if (null != channel && null != paidMoney && null != casher) {
                    channels.add(new PaymentChannel(channel, channelName, paidMoney, casher, weixinDetail));
                }
                jr.endObject();
            }
            jr.endArray();
            return channels;
        }

        /**
         * Writes the same keys that readList looks for. channel_name and detail are omitted when
         * null.
         */
        public static void writeList(JsonWriter jw, List<PaymentChannel> channels) throws IOException {
            jw.beginArray();
            for (PaymentChannel channel : channels) {
                jw.beginObject();
                jw.name("channel").value(channel.channel);
                if (null != channel.channelName) {
                    jw.name("channel_name").value(channel.channelName);
                }
                // Gson's JsonWriter rejects NaN and infinite doubles unless it is lenient.
                jw.name("paid_money").value(channel.paidMoney);
                jw.name("casher").value(channel.casher);
                if (null != channel.detail) {
                    jw.name("detail");
                    channel.detail.writeTo(jw);
                }
                jw.endObject();
            }
            jw.endArray();
        }

        /**
         * Channel-specific payment data that writes itself as one JSON object. readList builds
         * only WeixinDetail.
         */
        public interface PaymentDetail extends Serializable {
            void writeTo(JsonWriter jw) throws IOException;
        }

        public static final class WeixinDetail implements PaymentDetail {

            private String weixin;

            public WeixinDetail(String weixin) {
                this.weixin = weixin;
            }

            /**
             * The reader must be at the object's opening brace. Without a "weixin" key it returns
             * null, so the channel's detail is null and writeList leaves "detail" out.
             */
            public static WeixinDetail fromJson(JsonReader jr) throws IOException {
                WeixinDetail detail = null;
                jr.beginObject();
                String weixin = null;
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    if (name.equals("weixin")) {
                        weixin = jr.nextString();
                    } else {
                        jr.skipValue();
                    }
                }
                jr.endObject();
                if (null != weixin) {
                    detail = new WeixinDetail(weixin);
                }
                return detail;
            }

            /**
             * Produces {"weixin": value}, the shape fromJson reads back.
             */
            @Override
            public final void writeTo(JsonWriter jw) throws IOException {
                jw.beginObject();
                jw.name("weixin").value(weixin);
                jw.endObject();
            }
        }
    }
}
