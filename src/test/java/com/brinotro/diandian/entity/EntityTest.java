/*
 * Checks the properties the entity and model records must keep. Equal records must collapse in a
 * set, each stored form must survive a JSON or cursor round trip, and an order detail and the
 * receipt settings must pass through Java serialization.
 */
package com.brinotro.diandian.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.MatrixCursor;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.bll.Peer;
import com.brinotro.diandian.model.SetMeal;
import com.brinotro.diandian.model.ReceiptSettings;
import com.brinotro.diandian.model.SyncRecord;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the stored and passed-around records rest on: equality, round trips and serialization. */
@RunWith(RobolectricTestRunner.class)
public class EntityTest {

    @Test
    public void equalRecordsAreOneInAHashSet() throws Exception {
        // copy() must yield an equal Dish with the same hash, or the set would hold two.
        Dish dish = Dish.createDefault();
        assertEquals(1, new HashSet<>(Arrays.asList(dish, dish.copy())).size());
        // The two peers differ only in the second and seventh constructor arguments, so equals and
        // hashCode must ignore those.
        Peer a = new Peer("p1", 1, "前台", 1, "10.0.0.2", 8000, 1, "r1", 0, "1.0", new ArrayList());
        Peer b = new Peer("p1", 2, "前台", 1, "10.0.0.2", 8000, 2, "r1", 0, "1.0", new ArrayList());
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void storedOrdersReadBackWhatTheyWrote() throws Exception {
        CachedOrder.Order order = new CachedOrder.Order("{\"order_no\":\"7\",\"detail\":[]}");
        // toJson must write what the JSON constructor reads back.
        assertEquals("7", new CachedOrder.Order(order.toJson()).orderNo);

        JsonReader reader = new JsonReader(new StringReader("{\"name\":\"面\",\"price\":9,\"amount\":1}"));
        // fromJson expects the reader already inside the object, which beginObject provides.
        reader.beginObject();
        assertEquals("面", TableOrder.BillItem.fromJson(reader).displayName());

        // The first item has no type or menu_id and is dropped, so only the item pointing at d1
        // remains.
        SetMeal setmeal = SetMeal.fromRecord(new SyncRecord("m1",
                "{\"name\":\"套餐\",\"items\":[{\"amount\":1},{\"type\":0,\"amount\":1,\"menu_id\":\"d1\"}]}", 5, 1, null, null));
        assertEquals(1, setmeal.items.size());
        assertNotNull(setmeal.toRecord().dataJson);

        // A row with nulls in Summary, PhotoFile, Version and MoreInfo must still load, and the
        // icon blob must come through.
        MatrixCursor row = new MatrixCursor(new String[] { "ID", "CategoryID", "Caption", "Summary", "Price", "Icon",
                "PhotoFile", "Version", "State", "MoreInfo", "OrderFactor" });
        row.addRow(new Object[] { "d2", "c1", "面", null, 9, new byte[] { 1 }, null, null, 0, null, 0 });
        row.moveToFirst();
        assertNotNull(Dish.fromCursor(((MyApp) RuntimeEnvironment.getApplication()).dataStore, row).icon);
    }

    @Test
    public void screenExtrasSerialize() throws Exception {
        OrderRecord.OrderDetail detail = OrderRecord.OrderDetail.fromJson("{\"AddressInfo\":{\"Name\":\"王\"},"
                + "\"Detail\":[{\"MenuID\":\"d1\",\"Caption\":\"面\",\"Price\":9,\"Count\":1}],"
                + "\"SetMealDetail\":[{\"ID\":\"s1\",\"Price\":20,\"Count\":1,\"Items\":[]}]}");
        // There is no assertion: the test passes only if writeObject throws nothing, so these
        // objects and everything they hold must be Serializable.
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        out.writeObject(detail);
        out.writeObject(ReceiptSettings.createDefault());
    }
}
