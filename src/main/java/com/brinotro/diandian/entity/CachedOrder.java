/*
 * Wraps a stored LocalBill row and parses its JSON data field into an Order, whose items are
 * BillItem dish lines that may carry Garnish add-ons. Reading goes from Order(String) to
 * BillItem.readItem to Garnish.readGarnish over one shared Gson JsonReader, and each step consumes
 * exactly its own tokens so the stream stays aligned. Writing goes from Order.toJson to
 * BillItem.writeItems with the same key names, so a parsed order can be written back. Missing
 * required fields raise NullPointerException and malformed JSON raises IOException while an order
 * is built.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CachedOrder extends LocalBill {
    /**
     * Parsed form of data, set by the constructor; findItem still guards it and its items list
     * because the field is public and can be reassigned.
     */
    public Order order;

    public CachedOrder(String id, String restaurantId, String tableName, String data, String waiter,
                       Date createTime, Integer state, Integer version, Integer orderType) throws IOException {
        super(id, restaurantId, tableName, data, waiter, createTime, state, version, orderType);
        // Parsing happens here. A malformed data throws IOException from the constructor, and a
        // null data throws NullPointerException from StringReader.
        order = new Order(data);
    }

    /**
     * LocalBill.remark becomes waiter.
     */
    public static CachedOrder from(LocalBill localBill) throws IOException {
        // Passes every field through unchanged except type, which becomes orderType; any parse
        // error reaches the caller.
        return new CachedOrder(localBill.id, localBill.restaurantId, localBill.tableName, localBill.data,
                localBill.remark, localBill.createTime,
                localBill.state, localBill.version, localBill.type);
    }

    @Nullable
    public static CachedOrder fromCursor(Cursor c) {
        // Reads the raw row first, then parses its data in the CachedOrder constructor.
        LocalBill localBill = LocalBill.fromCursor(c);
        // Only IOException from malformed JSON becomes a null result; the NullPointerException
        // that readItem or readGarnish throw for missing required fields is not caught and reaches
        // the caller.
        try {
            return new CachedOrder(localBill.id, localBill.restaurantId, localBill.tableName, localBill.data,
                    localBill.remark, localBill.createTime,
                    localBill.state, localBill.version, localBill.type);

        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Linear search over the order's items by id, returning the first match, or null when order,
     * its items or a match is absent.
     */
    public final BillItem findItem(String itemId) {
        if (order != null && order.items != null) {
            for (BillItem dish : order.items) {
                if (dish.id.equals(itemId))
                    return dish;
            }
        }
        return null;
    }

    /**
     * One dish line of an order; equality goes by id alone, so two lines with the same id but
     * different amounts compare equal.
     */
    public static final class BillItem implements Serializable {
        public String id;
        public String name;
        private String waiter;
        public Double price;
        public Double oriPrice;
        public String unit;
        public Boolean inputAmount;
        private Boolean currentPrice;
        public Double amount;
        public Integer state;
        private int menuState;
        public String remark;

        public List<Garnish> garnishes;

        public BillItem(String id, String name, String waiter, Double price, Double oriPrice, String unit,
                        Boolean inputAmount, Boolean currentPrice, Double amount, Integer state, int menuState,
                        String remark, List<Garnish> garnishes) {
            this.id = id;
            this.name = name;
            this.waiter = waiter;
            this.price = price;
            this.oriPrice = oriPrice;
            this.unit = unit;
            this.inputAmount = inputAmount;
            this.currentPrice = currentPrice;
            this.amount = amount;
            this.state = state;
            this.menuState = menuState;
            this.remark = remark;
            this.garnishes = garnishes;
        }

        /**
         * Reads the fields of one item object; the caller must already have called beginObject and
         * must call endObject afterwards, as Order(String) does. Unknown keys are skipped.
         * Defaults are a fixed unit string, both flags false, menuState 0 and an empty garnish
         * list, and id, name, price and amount are required. A missing oriprice falls back to
         * price, so {"id":"a","name":"Tea","price":12,"amount":1} gives oriPrice 12.
         */
        public static BillItem readItem(JsonReader jr) throws IOException {
            String id = null;
            String name = null;
            String waiter = null;
            String remark = null;
            Double price = null;
            Double oriPrice = null;
            String unit = "份";
            Boolean inputAmount = false;
            Boolean currentPrice = false;
            Double amount = null;
            Integer state = null;
            int menuState = 0;
            List<Garnish> garnishes = new ArrayList<>();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("id"))
                    id = jr.nextString();
                else if (key.equals("name"))
                    name = jr.nextString();
                else if (key.equals("waiter"))
                    waiter = jr.nextString();
                else if (key.equals("remark"))
                    remark = jr.nextString();
                else if (key.equals("price"))
                    price = jr.nextDouble();
                else if (key.equals("oriprice"))
                    oriPrice = jr.nextDouble();
                else if (key.equals("unit"))
                    unit = jr.nextString();
                else if (key.equals("IsInputAmount"))
                    inputAmount = jr.nextBoolean();
                else if (key.equals("IsCurrentPrice"))
                    currentPrice = jr.nextBoolean();
                else if (key.equals("amount"))
                    amount = jr.nextDouble();
                else if (key.equals("state"))
                    state = jr.nextInt();
                else if (key.equals("menuState"))
                    menuState = jr.nextInt();
                else if (key.equals("garnishes")) {
                    // Unlike readItem, readGarnish opens and closes each element object itself, so
                    // only the array brackets are handled here.
                    jr.beginArray();
                    while (jr.hasNext()) {
                        Garnish garnish = Garnish.readGarnish(jr);
                        garnishes.add(garnish);
                    }
                    jr.endArray();
                } else
                    jr.skipValue();
            }
            // Checked after the loop so the keys may appear in any order.
            if (id == null || name == null || price == null || amount == null)
                throw new NullPointerException(String.format("BillItem ID(%s), name, price, amount not be null", id));
            return new BillItem(id, name, waiter, price, (oriPrice == null ? price : oriPrice),
                    unit, inputAmount, currentPrice, amount, state, menuState, remark, garnishes);
        }

        /**
         * Writes the items as a JSON array of objects using the keys readItem accepts, so the
         * output can be read back. Waiter, remark and state are left out when null and garnishes
         * when empty; readItem then restores them as null, null, null and an empty list.
         */
        public static void writeItems(JsonWriter jw, List<BillItem> items) throws IOException {
            jw.beginArray();
            for (BillItem item : items) {
                jw.beginObject();
                jw.name("id").value(item.id);
                jw.name("name").value(item.name);
                if (item.waiter != null) {
                    jw.name("waiter").value(item.waiter);
                }
                jw.name("price").value(item.price);
                jw.name("oriprice").value(item.oriPrice);
                jw.name("unit").value(item.unit);
                jw.name("amount").value(item.amount);
                // booleanValue unboxes the flags; readItem always sets them, defaulting to false.
                jw.name("IsInputAmount").value(item.inputAmount.booleanValue());
                jw.name("IsCurrentPrice").value(item.currentPrice.booleanValue());

                if (item.remark != null)
                    jw.name("remark").value(item.remark);
                if (item.state != null)
                    jw.name("state").value(item.state);
                jw.name("menuState").value(item.menuState);

                List<Garnish> garnishes = item.garnishes;
                if (garnishes != null && garnishes.size() > 0) {
                    jw.name("garnishes");
                    jw.beginArray();
                    for (Garnish garnish : garnishes) {
                        jw.beginObject();
                        jw.name("name").value(garnish.name);
                        jw.name("price").value(garnish.price);
                        jw.name("amount").value(garnish.amount);
                        jw.endObject();
                    }
                    jw.endArray();
                }

                jw.endObject();
            }
            jw.endArray();
        }

        /**
         * Appends one suffix for current-price items and another when the top state bit is set; a
         * name with currentPrice true and state 0x80000001 gets both suffixes.
         */
        public final String getDisplayName() {
            String display = name;
            if (currentPrice)   // 时价
                display += "(时)";
            if (hasFlag(0x80000000))  // 急
                display += "(急)";

            return display;
        }

        /**
         * True when any bit of flag is set in state, and false when state is null. 0x80000000 is
         * negative as an int, but the AND still isolates the sign bit.
         */
        public final boolean hasFlag(int flag) {
            return state != null && (state & flag) != 0;
        }

        public final boolean hasGarnishes() {
            return garnishes != null && garnishes.size() > 0;
        }

        /**
         * Keeps the low 16 bits and drops the flag bits above them; state 0x80000003 yields 3.
         */
        public final Integer getStateCode() {
            return state != null ? (state & 0xffff) : null;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == null) return false;
            if (this == obj) return true;
            if (obj instanceof BillItem) {
                return this.id.equals(((BillItem) obj).id);
            } else {
                // Object.equals is identity, which was already ruled out above, so this branch
                // returns false.
                return super.equals(obj);
            }
        }
    }

    /**
     * An add-on to a dish line: name, unit price and amount.
     */
    public static final class Garnish implements Serializable {
        public String name;
        public double price;
        public double amount;

        private Garnish(String name, double price, double amount) {
            this.name = name;
            this.price = price;
            this.amount = amount;
        }

        /**
         * Converts the model garnish, taking its quantity as the amount.
         */
        public Garnish(com.brinotro.diandian.model.Garnish garnish) {
            name = garnish.name;
            price = garnish.price;
            amount = Integer.valueOf(garnish.quantity);
        }

        /**
         * Consumes one whole garnish object, braces included, and skips unknown keys. All three
         * fields are required, and the NullPointerException comes only after the object has been
         * fully read.
         */
        public static Garnish readGarnish(JsonReader jr) throws IOException {
            String name = null;
            Double price = null;
            Double amount = null;
            jr.beginObject();
            while (jr.hasNext()) {
                String n = jr.nextName();
                if (n.equals("name")) {
                    name = jr.nextString();
                } else if (n.equals("price")) {
                    price = jr.nextDouble();
                } else if (n.equals("amount")) {
                    amount = jr.nextDouble();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
            if (name == null || price == null || amount == null) {
                throw new NullPointerException(String.format("Garnish name, price, amount not be null"));
            }

            return new Garnish(name, price, amount);
        }
    }

    public static final class Order implements Serializable {
        public String orderNo;
        public String waiter;
        public List<BillItem> items;

        public String customerName;
        public String phone;
        public String address;

        /**
         * Origin code, 0 unless parsed; toJson always writes it.
         */
        private int from;
        public List<PaymentChannel> paids;

        /**
         * Builds an order in memory with origin code 0 and no payments; the items list is stored
         * as given.
         */
        public Order(String orderNo, String waiter, List<BillItem> items, String customerName, String phone, String address) {
            this.orderNo = orderNo;
            this.waiter = waiter;
            this.items = items;
            this.customerName = customerName;
            this.phone = phone;
            this.address = address;

            from = 0;
            paids = null;
        }

        /**
         * Starts from an empty item list, so JSON without a detail key yields zero items rather
         * than null.
         */
        public Order(String json) throws IOException {
            JsonReader jr = new JsonReader(new StringReader(json));
            items = new ArrayList<>();
            customerName = phone = address = null;
            from = 0;
            paids = null;

            try {
                jr.beginObject();
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    if (name.equals("order_no")) {
                        orderNo = jr.nextString();
                    } else if (name.equals("waiter") && jr.peek() != JsonToken.NULL) {
                        waiter = jr.nextString();
                    } else if (name.equals("name") && jr.peek() != JsonToken.NULL) {
                        customerName = jr.nextString();
                    } else if (name.equals("phone") && jr.peek() != JsonToken.NULL) {
                        phone = jr.nextString();
                    } else if (name.equals("address") && jr.peek() != JsonToken.NULL) {
                        address = jr.nextString();
                    } else if (name.equals("from")) {
                        from = jr.nextInt();
                    } else if (name.equals("paids")) {
                        paids = PaymentChannel.readList(jr);
                    } else if (name.equals("detail")) {
                        // Each detail element's braces are opened and closed here, around
                        // readItem.
                        jr.beginArray();
                        while (jr.hasNext()) {
                            jr.beginObject();
                            BillItem item = BillItem.readItem(jr);
                            items.add(item);
                            jr.endObject();
                        }
                        jr.endArray();
                    } else {
                        jr.skipValue();
                    }
                }
            } finally {
                // Closing in finally releases the reader even when parsing throws; close failures
                // are ignored so they cannot replace the original exception.
                try {
                    jr.close();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Writes the keys the String constructor reads. Null orderNo, name, phone, address and
         * paids are left out, but waiter is always written, as a JSON null when unset. items must
         * be non-null because writeItems iterates it. Returns null if writing fails.
         */
        public final String toJson() {
            StringWriter writer = new StringWriter(4096);
            JsonWriter jw = new JsonWriter(writer);

            try {
                jw.beginObject();
                if (orderNo != null)
                    jw.name("order_no").value(orderNo);
                jw.name("waiter").value(waiter);
                if (customerName != null)
                    jw.name("name").value(customerName);
                if (phone != null)
                    jw.name("phone").value(phone);
                if (address != null)
                    jw.name("address").value(address);
                jw.name("from").value(from);
                if (paids != null) {
                    jw.name("paids");
                    PaymentChannel.writeList(jw, paids);
                }
                jw.name("detail");
                BillItem.writeItems(jw, items);
                jw.endObject();

                // Flushing first makes sure buffered output is in the StringWriter before its text
                // is taken.
                jw.flush();
                return writer.toString();
            } catch (IOException ex) {
                return null;
            } finally {
                try {
                    jw.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
