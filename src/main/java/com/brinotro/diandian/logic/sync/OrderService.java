/*
 * Sends order operations to a remote service and parses each reply into an OrderResult. Every
 * public method follows the same path. It looks up the current Restaurant through DataManager and
 * builds a JSON body in memory with SerialNo, RestaurantID and LocalVersion, plus an
 * operation-specific BizData object in every method except updateOrders. It passes that body and
 * the restaurant's authPassword to ApiClient.downloadSignedFile, which writes the reply into a
 * temp file in the app cache directory, and then parses that file with DataManager.parseOrderFile.
 * Each method returns null when no restaurant is set or the download reports failure, and deletes
 * its temp file in a finally block.
 */
package com.brinotro.diandian.logic.sync;

import android.util.Log;
import android.util.Pair;

import com.google.gson.stream.JsonWriter;
import com.brinotro.util.DeviceId;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.Restaurant;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public final class OrderService {

    /**
     * Shared by every call as the source of the restaurant, the stored order version, the cache
     * directory for temp files and the reply parser.
     */
    DataManager dataManager;

    public OrderService(DataManager dataManager) {

        this.dataManager = dataManager;
    }

    /**
     * Asks for orders relative to the locally stored version; the body carries only the three
     * header fields, e.g. {"SerialNo":…,"RestaurantID":…,"LocalVersion":0} when no version has
     * been stored.
     */
    public final OrderResult updateOrders() throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        // Without a restaurant there is no id or password to send, so the request is skipped and
        // null is returned; every method below does the same.
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            // Created before the try, so if creation throws there is nothing to delete; once the
            // file exists, the finally block removes it on every exit path, including exceptions.
            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                // Defaults to 0 when nothing has been stored; nothing in this class writes the
                // preference back.
                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String serialNo = DeviceId.getSerialNo();
                String restaurantId = restaurant.id;
                // Only the initial capacity; the StringWriter grows if the body is longer.
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(serialNo);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.endObject();
                // Pushes everything the JsonWriter has written into the StringWriter, so
                // buffer.toString() below holds the complete object.
                json.flush();

                // The reply lands in tempFile; only a true result leads to parsing, while false
                // falls through to the null return after the file is deleted.
                if (api.downloadSignedFile("https://api.pos-service.example/order/updateOrders", password, tempFile, buffer.toString())) {
                    // The return value is computed before the finally block runs, so the file is
                    // fully parsed before it is deleted.
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {

                // A failed delete is only logged; it neither replaces the result nor hides an
                // exception already in flight.
                if (!tempFile.delete()) Log.w("ORDER", "Delete temp file failure!");
            }
        }

        // Null means no restaurant or a failed download, which callers must tell apart from an
        // exception propagated from the calls above.
        return null;
    }

    /**
     * info and info.order must be non-null, or reading order.id throws NullPointerException; the
     * temp file already exists by then, and the finally block still deletes it.
     */
    public final OrderResult checkOut(CheckoutInfo info) throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String serialNo = DeviceId.getSerialNo();
                String restaurantId = restaurant.id;
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(serialNo);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.name("BizData");
                json.beginObject();
                json.name("ID").value(info.order.id);
                json.name("cashier").value(info.cashier);
                // Gson's JsonWriter rejects NaN or infinite doubles with IllegalArgumentException
                // unless it is lenient, so total, deduction and paid must be finite.
                json.name("total").value(info.total);
                json.name("discount").value(info.discount);
                json.name("deduction").value(info.deduction);
                json.name("paid").value(info.paid);
                // A non-null list, even an empty one, writes the paids key followed by whatever
                // writeList emits.
                if (info.paidRecords != null) {

                    json.name("paids");
                    LocalBill.PaymentChannel.writeList(json, info.paidRecords);
                }
                // Closes BizData and then the outer object, in that order, since JsonWriter
                // enforces proper nesting.
                json.endObject();
                json.endObject();
                json.flush();

                if (api.downloadSignedFile("https://api.pos-service.example/order/checkOut", password, tempFile, buffer.toString())) {
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {

                if (!tempFile.delete()) Log.w("ORDER", "Delete temp file failure!");
            }
        }

        return null;
    }

    /**
     * BizData holds only ID and NewTableName; Gson writes a null String as JSON null, so null
     * arguments are sent rather than omitted.
     */
    public final OrderResult switchTable(String id, String newTable) throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String serialNo = DeviceId.getSerialNo();
                String restaurantId = restaurant.id;
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(serialNo);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.name("BizData");
                json.beginObject();
                json.name("ID").value(id);
                json.name("NewTableName").value(newTable);
                json.endObject();
                json.endObject();
                json.flush();

                if (api.downloadSignedFile("https://api.pos-service.example/order/switchTable", password, tempFile, buffer.toString())) {
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {

                if (!tempFile.delete()) Log.w("ORDER", "Delete temp file failure!");
            }
        }

        return null;
    }

    /**
     * Unlike most calls, SerialNo is the caller's uuid instead of DeviceId.getSerialNo(), and the
     * order details travel inside BizData as one JSON-encoded string rather than as a nested
     * object.
     */
    public final OrderResult submitOrder(String uuid, String table, String waiter, ContactInfo contactInfo, int from, int type, List<LocalBill.PaymentChannel> paids, List<CachedOrder.BillItem> billItems) throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String restaurantId = restaurant.id;
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(uuid);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.name("BizData");
                json.beginObject();
                json.name("TableName").value(table);
                json.name("Type").value(type);
                // "Data" holds the order details as a nested JSON string
                JsonWriter subJson = json.name("Data");
                StringWriter subBuffer = new StringWriter(bufferSize);
                // A separate writer and buffer build the details so they can be turned into a
                // single string value for the outer writer.
                JsonWriter json2 = new JsonWriter(subBuffer);
                json2.beginObject();
                // waiter is always written, as JSON null when null, while each contact field
                // appears only when both contactInfo and that field are non-null; e.g. a
                // contactInfo with only phone set gives waiter, phone, from, detail and, with
                // non-null paids, paids.
                json2.name("waiter").value(waiter);
                if (contactInfo != null) {

                    if (contactInfo.name != null) json2.name("name").value(contactInfo.name);
                    if (contactInfo.phone != null) json2.name("phone").value(contactInfo.phone);
                    if (contactInfo.address != null) json2.name("address").value(contactInfo.address);
                }
                json2.name("from").value(from);
                if (paids != null) {

                    json2.name("paids");
                    LocalBill.PaymentChannel.writeList(json2, paids);
                }
                json2.name("detail");
                // detail is always written, with the items serialized by
                // CachedOrder.BillItem.writeItems.
                CachedOrder.BillItem.writeItems(json2, billItems);
                json2.endObject();
                // Must happen before subBuffer.toString(), or the string could lack the end of the
                // details object.
                json2.flush();
                // Writes the details as an escaped string that completes the pending Data name,
                // e.g. "Data":"{\"waiter\":\"A\",…}".
                subJson.value(subBuffer.toString());
                json.endObject();
                json.endObject();
                json.flush();

                if (api.downloadSignedFile("https://api.pos-service.example/order/submit", password, tempFile, buffer.toString())) {
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {

                if (!tempFile.delete()) Log.w("ORDER", "Delete temp file failure!");
            }
        }

        return null;
    }

    /**
     * Like submitOrder, sends the caller's uuid as SerialNo; here Items is written by
     * BillItem.writeItems directly into BizData as JSON, not as a string.
     */
    public final OrderResult addItems(String uuid, String id, List<CachedOrder.BillItem> items) throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String restaurantId = restaurant.id;
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(uuid);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.name("BizData");
                json.beginObject();
                json.name("ID").value(id);
                json.name("Items");
                CachedOrder.BillItem.writeItems(json, items);
                json.endObject();
                json.endObject();
                json.flush();

                if (api.downloadSignedFile("https://api.pos-service.example/order/addItems", password, tempFile, buffer.toString())) {
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {

                if (!tempFile.delete()) Log.w("ORDER", "Delete temp file failure!");
            }
        }

        return null;
    }

    /**
     * Each pair becomes {"id":first,"state":second}, so two pairs give a two-element Items array;
     * an empty list sends an empty array, and a null list throws at the loop.
     */
    public final OrderResult setItemsState(String id, List<Pair<String, Integer>> items) throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String serialNo = DeviceId.getSerialNo();
                String restaurantId = restaurant.id;
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(serialNo);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.name("BizData");
                json.beginObject();
                json.name("ID").value(id);
                json.name("Items");
                json.beginArray();
                for (Pair<String, Integer> pair : items) {

                    // pair.second goes through the Number overload, which writes a null Integer as
                    // JSON null.
                    json.beginObject().name("id").value(pair.first).name("state").value(pair.second).endObject();
                }
                json.endArray();
                json.endObject();
                json.endObject();
                json.flush();

                if (api.downloadSignedFile("https://api.pos-service.example/order/setItemsState", password, tempFile, buffer.toString())) {
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {
                if (!tempFile.delete()) Log.e("ORDER", "Delete temp file failure!");
            }
        }

        return null;
    }

    /**
     * Cancels a single item per call, and force is sent as "Force". CancelCause is left out
     * when null.
     */
    public final OrderResult cancelItems(String orderId, boolean force, String itemId, double cancelCount, String operatorName, String cancelCause) throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String serialNo = DeviceId.getSerialNo();
                String restaurantId = restaurant.id;
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(serialNo);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.name("BizData");
                json.beginObject();
                json.name("ID").value(orderId);
                json.name("Force").value(force);
                // Operator is always present, as JSON null when operatorName is null.
                json.name("Operator").value(operatorName);
                if (cancelCause != null) {
                    json.name("CancelCause").value(cancelCause);
                }
                json.name("Items");
                json.beginArray();
                // The one item carries cancelCount as a double under amount, e.g. itemId "7" and
                // 1.5 give [{"id":"7","amount":1.5}]; as with other doubles it must be finite.
                json.beginObject().name("id").value(itemId).name("amount").value(cancelCount).endObject();
                json.endArray();
                json.endObject();
                json.endObject();
                json.flush();

                if (api.downloadSignedFile("https://api.pos-service.example/order/cancelItems", password, tempFile, buffer.toString())) {
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {
                if (!tempFile.delete()) Log.w("ORDER", "Delete temp file failure!");
            }
        }

        return null;
    }

    /**
     * Sends exactly one item for order id with operate and flag fixed in code; the caller chooses
     * only the order and item ids.
     */
    public final OrderResult setItemsFlag(String id, String itemId) throws IOException {

        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {

            ApiClient api = new ApiClient();

            File tempFile = File.createTempFile("order", ".json", dataManager.context.getCacheDir());
            Log.w("TempFile", tempFile.getAbsolutePath());

            try {

                int version = dataManager.getIntPref("last_order_version", 0);
                String password = restaurant.authPassword;
                String serialNo = DeviceId.getSerialNo();
                String restaurantId = restaurant.id;
                int bufferSize = 4096;
                StringWriter buffer = new StringWriter(bufferSize);
                JsonWriter json = new JsonWriter(buffer);
                json.beginObject();
                json.name("SerialNo").value(serialNo);
                json.name("RestaurantID").value(restaurantId);
                json.name("LocalVersion").value(version);
                json.name("BizData");
                json.beginObject();
                json.name("ID").value(id);
                json.name("Items");
                json.beginArray();
                // Both numbers go through the long overload, so they appear as plain integers in
                // the JSON.
                json.beginObject().name("id").value(itemId).name("operate").value(1L).name("flag").value(-2147483648L).endObject();
                json.endArray();
                json.endObject();
                json.endObject();
                json.flush();

                if (api.downloadSignedFile("https://api.pos-service.example/order/setItemsFlag", password, tempFile, buffer.toString())) {
                    return dataManager.parseOrderFile(tempFile);
                }
            }
            finally {

                if (!tempFile.delete()) Log.w("ORDER", "Delete temp file failure!");
            }
        }

        return null;
    }
}
