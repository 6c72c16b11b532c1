/*
 * Represents a table's bill as a LocalBill whose data text is also decoded into a Receipt with
 * totals, payments and line items. Both entry points, fromCursor and fromJson, gather the
 * LocalBill fields and call the private constructor. That constructor passes them to LocalBill and
 * then parses data with Receipt.fromJson, which reads each detail object through
 * BillItem.fromJson. Parsing uses Gson's streaming JsonReader, so each reader walks the tokens
 * once and must consume every value it meets, by reading it or skipping it.
 */
package com.brinotro.diandian.entity;

import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class TableOrder extends LocalBill {

    private TableOrder(String id, String restaurantId, String tableName, String data, String remark,
                       Date createTime, Integer state, Integer version, Integer type) {
        super(id, restaurantId, tableName, data, remark, createTime, state, version, type);
        // receipt stays null when data is null. When data is present, Receipt.fromJson returns
        // null on a read error, or throws NullPointerException out of this constructor when
        // required totals or item fields are missing.
        if (data != null) {
            receipt = Receipt.fromJson(data);
        }
    }

    public static TableOrder fromCursor(Cursor cursor) {
        // LocalBill.fromCursor does the column reading. Its result only carries the values, which
        // are rebuilt as a TableOrder so the receipt gets parsed.
        LocalBill bill = LocalBill.fromCursor(cursor);
        return new TableOrder(bill.id, bill.restaurantId, bill.tableName, bill.data, bill.remark,
                bill.createTime, bill.state, bill.version, bill.type);
    }

    /**
     * Reads a flat object and matches keys exactly, so "type" is lowercase while the others are
     * capitalized. Unknown keys are skipped. A missing key leaves its field null, except type,
     * which defaults to 0.
     */
    public static TableOrder fromJson(String data) throws IOException, ParseException {
        String id = null, restaurantId = null, tableName = null, remark = null;
        Date createTime = null;
        Integer state = null, version = null, type = 0;
        // "Data" carries the receipt as JSON text inside a string value, not as a nested object.
        // The constructor decodes it.
        String billData = null;
        JsonReader reader = new JsonReader(new StringReader(data));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // CreateTime must match the pattern yyyy-MM-dd HH:mm:ss or a ParseException
                // escapes. A JSON null for any key read here makes JsonReader throw
                // IllegalStateException instead of leaving the field null.
                if (name.equals("ID"))
                    id = reader.nextString();
                else if (name.equals("RestaurantID"))
                    restaurantId = reader.nextString();
                else if (name.equals("TableName"))
                    tableName = reader.nextString();
                else if (name.equals("Remark"))
                    remark = reader.nextString();
                else if (name.equals("CreateTime"))
                    createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(reader.nextString());
                else if (name.equals("State"))
                    state = reader.nextInt();
                else if (name.equals("Version"))
                    version = reader.nextInt();
                else if (name.equals("type"))
                    type = reader.nextInt();
                else if (name.equals("Data"))
                    billData = reader.nextString();
                else
                    reader.skipValue();
            }
            return new TableOrder(id, restaurantId, tableName, billData, remark,
                    createTime, state, version, type);
        } finally {
            // Closed in finally, so the reader is released whether parsing returns or throws.
            reader.close();
        }
    }

    /**
     * Null when the bill has no data or its data could not be read; otherwise the decoded receipt.
     */
    public Receipt receipt;

    /**
     * One line of a receipt. id is assigned after construction because the constructor does not
     * take it.
     */
    public static final class BillItem {
        // the line's id, which a refund names
        public String id;
        public String name;
        // 操作员
        public String waiter;
        public Integer state;
        public Double price;
        public Double originalPrice;
        public String unit;
        public Boolean inputAmount;
        /**
         * Private and read only by displayName.
         */
        private Boolean currentPrice;
        public Double amount;
        public String remark;
        private Integer menuState;
        public List<CachedOrder.Garnish> garnishes;

        private BillItem(String name, String waiter, Integer state, int menuState, Double price, Double originalPrice,
                         String unit, Boolean inputAmount, Boolean currentPrice, Double amount, String remark,
                         List<CachedOrder.Garnish> garnishes) {
            this.name = name;
            this.waiter = waiter;
            this.state = state;
            this.menuState = menuState;
            this.price = price;
            this.originalPrice = originalPrice;
            this.unit = unit;
            this.inputAmount = inputAmount;
            this.currentPrice = currentPrice;
            this.amount = amount;
            this.remark = remark;
            this.garnishes = garnishes;
        }

        public final String displayName() {
            // The suffixes stack in a fixed order. For example, name "Tea" with currentPrice true
            // and state 1 becomes "Tea(时) (已退菜)". A null state adds nothing.
            String name = this.name;
            if (currentPrice)
                name = name + "(时)";
            if (state != null && 1 == state)
                name = name + " (已退菜)";
            return name;
        }

        /**
         * The caller must already have consumed the item's opening brace and must consume the
         * closing one afterwards. This loop stops at the end of the object without reading it, and
         * Receipt.fromJson handles the braces around each call.
         */
        public static BillItem fromJson(JsonReader reader) throws IOException {
            String id = null, name = null, waiter = null, remark = null;
            Integer state = null;
            Double price = null, originalPrice = null, amount = null;
            String unit = "份";
            // Defaults when keys are absent: unit "份", both flags false, menuState 0, and an empty
            // garnish list rather than null.
            Boolean inputAmount = false, currentPrice = false;
            int menuState = 0;
            ArrayList<CachedOrder.Garnish> garnishes = new ArrayList<CachedOrder.Garnish>();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("id"))
                    id = reader.nextString();
                else if (key.equals("name"))
                    name = reader.nextString();
                else if (key.equals("waiter"))
                    waiter = reader.nextString();
                else if (key.equals("state"))
                    state = reader.nextInt();
                else if (key.equals("menuState"))
                    menuState = reader.nextInt();
                else if (key.equals("remark"))
                    remark = reader.nextString();
                else if (key.equals("price"))
                    price = reader.nextDouble();
                else if (key.equals("oriprice"))
                    originalPrice = reader.nextDouble();
                else if (key.equals("amount"))
                    amount = reader.nextDouble();
                else if (key.equals("unit"))
                    unit = reader.nextString();
                else if (key.equals("IsInputAmount"))
                    inputAmount = reader.nextBoolean();
                else if (key.equals("IsCurrentPrice"))
                    currentPrice = reader.nextBoolean();
                else if (key.equals("garnishes")) {
                    // Each element of the garnish array is handed to
                    // CachedOrder.Garnish.readGarnish. That call must consume exactly one element
                    // for this loop to stay aligned.
                    reader.beginArray();
                    while (reader.hasNext())
                        garnishes.add(CachedOrder.Garnish.readGarnish(reader));
                    reader.endArray();
                } else
                    reader.skipValue();
            }
            // name, price and amount are required. The message includes the name, which shows as
            // null when the name is the missing one.
            if (name == null || price == null || amount == null)
                throw new NullPointerException(String.format("BillItem Name(%s), price, amount not be null", name));
            // Without "oriprice" the original price equals the price, so a price of 12.5 gives an
            // originalPrice of 12.5.
            if (originalPrice == null)
                originalPrice = price;
            BillItem item = new BillItem(name, waiter, state, menuState, price, originalPrice,
                    unit, inputAmount, currentPrice, amount, remark, garnishes);
            item.id = id;
            return item;
        }
    }

    /**
     * The decoded body of a bill: header fields, money totals, payment channels and line items.
     */
    public static final class Receipt {
        // 订单编号
        public String orderNo;
        // 上菜人
        public String waiter;
        // 收银人
        public String cashier;
        // 客户名称
        public String name;
        // 客户电话
        public String phone;
        // 客户地址
        public String address;
        // 订单来源
        private int source;
        // 账单总金额
        public double total;
        // 账单折扣率
        public int discount;
        // 抹零金额
        public double deduction;
        // 实付金额
        public double paid;
        // 支付渠道
        public List<PaymentChannel> payments;
        // 订单明细
        public List<BillItem> details;

        private Receipt(String no, String waiter, String cashier, String name, String phone, String address, int from,
                        double total, int discount, double deduction, double paid, List<PaymentChannel> payments,
                        List<BillItem> item) {
            this.orderNo = no;
            this.waiter = waiter;
            this.cashier = cashier;
            this.name = name;
            this.phone = phone;
            this.address = address;
            this.source = from;
            this.total = total;
            this.discount = discount;
            this.deduction = deduction;
            this.paid = paid;
            this.payments = payments;
            this.details = item;
        }

        /**
         * Returns null when the reader throws IOException, which includes malformed JSON. A
         * NullPointerException for missing totals, or any exception from BillItem.fromJson, is not
         * caught and reaches the caller after the reader is closed.
         */
        public static Receipt fromJson(String json) {
            String orderNo = null, waiter = null, cashier = null, name = null, phone = null, address = null;
            int from = 0;
            Double total = null, deduction = null, paid = null;
            Integer discount = null;
            // payments stays null when "paids" is absent. details starts as an empty list, so
            // callers can iterate it without a null check.
            List<PaymentChannel> payment = null;
            ArrayList<BillItem> item = new ArrayList<BillItem>();
            JsonReader reader = new JsonReader(new StringReader(json));
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // For name, phone and address, a JSON null fails the peek test and falls
                    // through to skipValue, which consumes it and leaves the field null. The other
                    // string keys have no such guard.
                    if (key.equals("order_no"))
                        orderNo = reader.nextString();
                    else if (key.equals("waiter"))
                        waiter = reader.nextString();
                    else if (key.equals("cashier"))
                        cashier = reader.nextString();
                    else if (key.equals("name") && reader.peek() != JsonToken.NULL)
                        name = reader.nextString();
                    else if (key.equals("phone") && reader.peek() != JsonToken.NULL)
                        phone = reader.nextString();
                    else if (key.equals("address") && reader.peek() != JsonToken.NULL)
                        address = reader.nextString();
                    else if (key.equals("from"))
                        from = reader.nextInt();
                    else if (key.equals("total"))
                        total = reader.nextDouble();
                    else if (key.equals("discount"))
                        discount = reader.nextInt();
                    else if (key.equals("deduction"))
                        deduction = reader.nextDouble();
                    else if (key.equals("paid"))
                        paid = reader.nextDouble();
                    else if (key.equals("paids"))
                        payment = PaymentChannel.readList(reader);
                    else if (key.equals("detail")) {
                        // Each detail element is an object. Its braces are consumed here and its
                        // contents by BillItem.fromJson.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            item.add(BillItem.fromJson(reader));
                            reader.endObject();
                        }
                        reader.endArray();
                    } else
                        reader.skipValue();
                }
                // total, discount, deduction and paid must all be present. from defaults to 0, and
                // the text fields may stay null.
                if (total == null || discount == null || deduction == null || paid == null)
                    throw new NullPointerException("Data total, discount, deduction, paid not be null");
                return new Receipt(orderNo, waiter, cashier, name, phone, address, from,
                        total, discount, deduction, paid, payment, item);
            } catch (IOException ex) {
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            // Reached only after an IOException, since every other path returns or throws inside
            // the try.
            return null;
        }
    }
}
