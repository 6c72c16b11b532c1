/*
 * Feeds LocalCacheStore hand-built restaurant-data zips and an order reply file, then checks what
 * lands in the store. importData reads data.json and the image entries, upserts tables,
 * categories, dishes and misc records, applies DeleteRecords and stores LastVersion. An unknown
 * delete type undoes the whole import. MenuCache reads from the same store afterwards.
 * parseOrderFile reads bills whose Data field is JSON inside a JSON string, keeps open and closed
 * bills apart and saves OrderVersion as a preference.
 */
package com.brinotro.diandian.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.TableOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Robolectric gives each test a new application, so the store starts empty; the rollback test
     * depends on that.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final LocalCacheStore store = app.dataStore;

    /**
     * Writing UTF-8 keeps the Chinese names in the JSON intact when the store reads them back.
     */
    private File write(String name, String text) throws IOException {
        File f = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    // a restaurant-data zip: data.json (single quotes stand for double ones) and 3-byte images
    private File zip(String name, String json, String... images) throws IOException {
        File f = new File(app.getCacheDir(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        zip.putNextEntry(new ZipEntry("data.json"));
        zip.write(json.replace('\'', '"').getBytes("UTF-8"));
        for (String image : images) {
            zip.putNextEntry(new ZipEntry(image));
            zip.write(new byte[] { 1, 2, 3 });
        }
        zip.close();
        return f;
    }

    /**
     * The Icon path icons/<id>.jpg must match an image entry passed to zip(), which is how a dish
     * gets its picture.
     */
    private static String menu(String id, String category, String caption) {
        return "{'ID':'" + id + "','CategoryID':'" + category + "','Caption':'" + caption
                + "','Price':12.5,'Version':1,'State':0,'Icon':'icons/" + id + ".jpg'}";
    }

    @Test
    public void importDataFillsTablesAndAppliesDeletesAndLastVersion() throws IOException {
        File full = zip("full.zip", "{'Restaurant':{'ID':'r1','Name':'店','Info':'','Owner':'o','AuthPassword':'k',"
                + "'Version':1,'LastVersion':5,'Level':0},"
                + "'DinningTables':[{'ID':'t1','Name':'A1','RestaurantID':'r1','Version':1,'NumOfChair':4},"
                + "{'ID':'t2','Name':'A2','RestaurantID':'r1','Version':1}],"
                + "'MenuCategories':[{'ID':'c1','Caption':'热菜','RestaurantID':'r1','Version':1,'OrderFactor':1},"
                + "{'ID':'c2','Caption':'凉菜','RestaurantID':'r1','Version':1,'OrderFactor':0}],"
                + "'Menus':[" + menu("m1", "c1", "宫保鸡丁") + "," + menu("m2", "c2", "拍黄瓜") + "],"
                + "'MiscList':[{'ID':'x1','DataJson':'少辣','Type':2,'Version':1,'RestaurantID':'r1'}],"
                + "'LastVersion':5}", "icons/m1.jpg", "icons/m2.jpg");
        assertTrue(store.importData(full));
        // Clearing the singleton makes getInstance build a cache from this test's store instead of
        // reusing one from an earlier test.
        MenuCache.instance = null;
        MenuCache cache = MenuCache.getInstance(store);
        assertEquals(2, store.getAllTables().size());
        // 凉菜 has OrderFactor 0 and 热菜 has 1, so categories come back in OrderFactor order, not in
        // file order.
        assertEquals("凉菜", store.getCategories().get(0).caption);
        Dish dish = store.getMenusByCategory("c1").get(0);
        assertEquals("宫保鸡丁", dish.caption);
        // The 3-byte image stored under icons/m1.jpg becomes the dish icon.
        assertEquals(3, dish.icon.length());
        assertTrue(dish.matchesSearch("4253") && dish.matchesSearch("4664") && !dish.matchesSearch("7"));
        assertEquals("少辣", store.loadMiscByType(2).get(0).dataJson);

        // Type 2 deletes a table and type 3 a category; this file also adds m3 and moves
        // LastVersion from 5 to 7.
        File update = zip("update.zip", "{'DeleteRecords':[{'RecordID':'t2','Type':2,'RestaurantID':'r1','Version':2},"
                + "{'RecordID':'c2','Type':3,'RestaurantID':'r1','Version':2}],"
                + "'Menus':[" + menu("m3", "c1", "鱼香肉丝") + "],'LastVersion':7}", "icons/m3.jpg");
        assertTrue(store.importData(update));
        assertEquals(1, store.getAllTables().size());
        assertEquals(1, store.getCategories().size());
        // Deleting category c2 also removes its dish m2, both from the store and from the cache
        // built before this update.
        assertTrue(store.getMenusByCategory("c2").isEmpty());
        assertEquals(7, store.getRestaurant().lastVersion.intValue());
        assertNull(cache.getMenuById("m2"));
        assertEquals("鱼香肉丝", cache.getMenuById("m3").caption);
    }

    @Test
    public void importWithUnknownDeleteTypeFailsAndRollsBack() throws IOException {
        // The type-9 record comes first and has no handler, so the import fails and table t9,
        // added by the same file, is not kept either.
        File bad = zip("bad.zip", "{'DinningTables':[{'ID':'t9','Name':'B9','RestaurantID':'r1','Version':1}],"
                + "'DeleteRecords':[{'RecordID':'t1','Type':9,'RestaurantID':'r1','Version':2},"
                + "{'RecordID':'t1','Type':2,'RestaurantID':'r1','Version':2}]}");
        assertFalse(store.importData(bad));
        assertTrue(store.getAllTables().isEmpty());
    }

    @Test
    public void parseOrderFileStoresBillsAndOrderVersion() throws IOException {
        // Each \\\" in the source becomes \" in the file, so Data is a JSON string that itself
        // holds an order object.
        String open = "{\\\"order_no\\\":\\\"001\\\",\\\"waiter\\\":\\\"w\\\",\\\"detail\\\":[{\\\"id\\\":\\\"i1\\\","
                + "\\\"name\\\":\\\"宫保鸡丁\\\",\\\"price\\\":12.5,\\\"amount\\\":2}]}";
        String closed = "{\\\"order_no\\\":\\\"002\\\",\\\"total\\\":25,\\\"discount\\\":100,\\\"deduction\\\":0,"
                + "\\\"paid\\\":25,\\\"detail\\\":[]}";
        // Bill b1 has State 0 and is open on table A1; b2 has State 1 and is a closed bill with a
        // receipt. OrderVersion 12 is the value saved as last_order_version.
        File reply = write("reply.json", "{\"ResultCode\":0,\"OrderVersion\":12,\"OrderID\":\"b1\",\"Orders\":["
                + "{\"_id\":\"b1\",\"RestaurantID\":\"r1\",\"TableName\":\"A1\",\"Data\":\"" + open + "\","
                + "\"CreateTime\":1000,\"State\":0,\"Version\":12},"
                + "{\"_id\":\"b2\",\"RestaurantID\":\"r1\",\"TableName\":\"A2\",\"Data\":\"" + closed + "\","
                + "\"CreateTime\":2000,\"State\":1,\"Version\":11}]}");
        OrderResult result = store.parseOrderFile(reply);
        assertEquals(0, result.code);
        assertEquals("b1", result.orderId);
        assertEquals(12, result.orderVersion);
        assertEquals(12, store.getIntPref("last_order_version", 0));
        List<CachedOrder> openBills = store.getOpenBillsByTable("A1");
        assertEquals(2.0, openBills.get(0).order.items.get(0).amount, 0);
        // With both bounds null the range is open, and the closed bill is the first one returned.
        List<TableOrder> closedBills = store.loadBillsBetween(null, null);
        assertEquals(25.0, closedBills.get(0).receipt.paid, 0);
    }
}
