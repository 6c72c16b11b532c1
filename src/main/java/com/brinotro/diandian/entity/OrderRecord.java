/*
 * Parses order data from org.json objects. OrderRecord.fromJson reads an order's top-level fields.
 * OrderDetail.fromJson separately parses a JSON string into line items, set meals, a total, a
 * table name and delivery information. OrderItem parses the line entries, and SetMealItem parses
 * set-meal entries, reusing OrderItem for their contents. Missing required keys throw
 * JSONException from the record and item parsers, but OrderDetail.fromJson catches it and returns
 * null.
 */
package com.brinotro.diandian.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderRecord implements Serializable {
    public String id;
    public String restaurantId;
    public String userId;
    public String data;
    public String phone;
    public String createTime;
    public Integer state;
    /**
     * A primitive that defaults to 0 when the JSON has no usable value. state and type are boxed,
     * but fromJson always sets them.
     */
    public int payState;
    public Integer type;

    /**
     * Leaves every reference field null and payState at 0.
     */
    public OrderRecord() {
    }

    private OrderRecord(String id, String restaurantId, String userId, String data,
                        String phone, String createTime, int state, int payState, int type) {
        this.id = id;
        this.restaurantId = restaurantId;
        this.userId = userId;
        this.data = data;
        this.phone = phone;
        this.createTime = createTime;
        this.state = state;
        this.payState = payState;
        this.type = type;
    }

    /**
     * ID, RestaurantID, UserID, Data, Phone, CreateTime, State and Type are required; getString
     * and getInt throw JSONException when a key is absent. CreateTime stays a string and is not
     * converted to a date.
     */
    public static OrderRecord fromJson(JSONObject obj) throws JSONException {
        String id = obj.getString("ID");
        String restaurantId = obj.getString("RestaurantID");
        String userId = obj.getString("UserID");
        String data = obj.getString("Data");
        String phone = obj.getString("Phone");
        String createTime = obj.getString("CreateTime");
        int state = obj.getInt("State");
        int payState = 0;
        // isNull is true both for a missing key and for JSON null, so either case leaves payState
        // at 0.
        if (!obj.isNull("PayState")) {
            payState = obj.getInt("PayState");
        }
        int type = obj.getInt("Type");
        return new OrderRecord(id, restaurantId, userId, data, phone, createTime, state, payState, type);
    }

    public static final class OrderDetail implements Serializable {
        public List<OrderItem> items;
        public List<SetMealItem> setMeals;
        /**
         * Read through getSum.
         */
        private Double sum;
        public String tableName;
        public ContactInfo address;
        public String deliveryTime;
        public String remark;
        private String rejectReason;

        private OrderDetail(List<OrderItem> items, List<SetMealItem> setMeals, Double sum,
                            String tableName, ContactInfo address, String deliveryTime,
                            String remark,
                            String rejectReason) {
            this.items = items;
            this.setMeals = setMeals;
            this.sum = sum;
            this.tableName = tableName;
            this.address = address;
            this.deliveryTime = deliveryTime;
            this.remark = remark;
            this.rejectReason = rejectReason;
        }

        /**
         * Absent optional keys leave their fields null. The item lists start empty, never null.
         * Sum defaults to 0.0. Any JSONException, including one from a single malformed Detail or
         * SetMealDetail entry, makes the method print the trace and return null for the whole
         * detail.
         */
        public static OrderDetail fromJson(String data) {
            OrderDetail detail = null;
            Double sum = 0.0;
            String tableName = null;
            ContactInfo address = null;
            String deliveryTime = null;
            String remark = null;
            String rejectReason = null;
            List<OrderItem> foods = new ArrayList<>();
            List<SetMealItem> setMeals = new ArrayList<>();
            try {
                JSONObject o = new JSONObject(data);
                if (o.has("Sum")) {
                    sum = o.getDouble("Sum");
                }
                if (o.has("TableName")) {
                    tableName = o.getString("TableName");
                }
                // The address uses the capitalised keys Name, Phone and Address, unlike
                // ContactInfo.parse's lowercase keys, so it is read here field by field.
                if (o.has("AddressInfo")) {
                    JSONObject addressJson = o.getJSONObject("AddressInfo");
                    String name = null;
                    String phone = null;
                    String add = null;
                    if (addressJson.has("Name")) {
                        name = addressJson.getString("Name");
                    }
                    if (addressJson.has("Phone")) {
                        phone = addressJson.getString("Phone");
                    }
                    if (addressJson.has("Address")) {
                        add = addressJson.getString("Address");
                    }
                    address = new ContactInfo(name, phone, add);
                }
                if (o.has("DeliveryTime")) {
                    deliveryTime = o.getString("DeliveryTime");
                }
                if (o.has("Remark")) {
                    remark = o.getString("Remark");
                }
                if (o.has("RejectReason")) {
                    rejectReason = o.getString("RejectReason");
                }
                if (o.has("DeliveryTime")) {
                    deliveryTime = o.getString("DeliveryTime");
                }
                if (o.has("Detail")) {
                    JSONArray objs = o.getJSONArray("Detail");
                    for (int i = 0; i < objs.length(); i++) {
                        foods.add(OrderItem.fromJson(objs.getJSONObject(i)));
                    }
                }
                if (o.has("SetMealDetail")) {
                    JSONArray objs = o.getJSONArray("SetMealDetail");
                    for (int i = 0; i < objs.length(); i++) {
                        setMeals.add(SetMealItem.fromJson(objs.getJSONObject(i)));
                    }
                }
                detail = new OrderDetail(foods, setMeals, sum, tableName, address, deliveryTime, remark, rejectReason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return detail;
        }

        /**
         * Never returns null: a null sum reads as 0.
         */
        public Double getSum() {
            return null != sum ? sum : 0.00d;
        }

        public static final class OrderItem implements Serializable {
            public String menuId;
            public String caption;
            public Double price;
            public Double count;
            private String unit;

            /**
             * MenuID, Caption, Price and Count are required. Count is a double, so fractional
             * quantities such as 0.5 parse.
             */
            public static OrderItem fromJson(JSONObject o) throws JSONException {
                OrderItem item = new OrderItem();
                item.menuId = o.getString("MenuID");
                item.caption = o.getString("Caption");
                item.price = o.getDouble("Price");
                item.count = o.getDouble("Count");
                // Without "Unit", the unit falls back to a fixed default label.
                if (o.has("Unit")) {
                    item.unit = o.getString("Unit");
                } else {
                    item.unit = "份";
                }
                return item;
            }
        }

        public static final class SetMealItem implements Serializable {
            public String caption;
            public double price;
            public double count;
            public List<OrderItem> items;
            private String id;

            /**
             * ID, Price and Count are required and Caption is optional. items stays null, not
             * empty, when "Items" is absent, unlike OrderDetail's lists.
             */
            public static SetMealItem fromJson(JSONObject o) throws JSONException {
                SetMealItem item = new SetMealItem();
                item.id = o.getString("ID");
                if (o.has("Caption")) {
                    item.caption = o.getString("Caption");
                }
                item.price = o.getDouble("Price");
                item.count = o.getDouble("Count");
                if (o.has("Items")) {
                    item.items = new ArrayList<>();
                    JSONArray objs = o.getJSONArray("Items");
                    for (int i = 0; i < objs.length(); i++) {
                        OrderItem subItem = OrderItem.fromJson(objs.getJSONObject(i));
                        item.items.add(subItem);
                    }
                }
                return item;
            }
        }
    }
}
