/*
 * Checks two things. Restaurant data edited through the owner's ApiClient must reach a signed-in
 * staff device through the app's incremental download. A signed order call made with the wrong key
 * must be refused. setUp gives both tests the same start: one restaurant with tables A1 and A2 and
 * a staff account of role 1, then it signs that staff member in so the app's dataStore holds the
 * restaurant locally.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.api.UnauthorizedException;
import com.brinotro.diandian.entity.Restaurant;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The replacement server's restaurant data and order calls, through the app's own download and signing. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private ApiClient owner;
    private Restaurant restaurant;

    @Before
    public void setUp() throws Exception {
        // The owner client makes every server-side change; the app under test only sees them by
        // downloading.
        owner = Accounts.owner();
        restaurant = owner.addRestaurant("面馆", "", "boss");
        owner.addDinningTable(restaurant.id, "A1", 4, null, new StringBuilder());
        owner.addDinningTable(restaurant.id, "A2", 4, null, new StringBuilder());
        // Signing in as the staff account comes last, after both tables exist, so the data the app
        // loads at login already holds them.
        Accounts.staff(owner, restaurant.id, "amy", 1);
        Accounts.login("amy");
    }

    @Test
    public void incrementalDownloadAfterADeleteDropsTheRecord() throws Exception {
        MyApp app = Accounts.app();
        assertEquals(2, app.dataStore.getAllTables().size());
        // The delete happens only on the server; the local store still has A2 until the download
        // below.
        assertEquals(200, owner.deleteDinningTable(app.dataStore.getTable("A2").id));

        Restaurant local = app.dataStore.getRestaurant();
        // Passing the stored lastVersion asks only for changes since that version, and local keeps
        // that old value for the comparison on the final assertion.
        assertTrue(app.downloader.download(local.id, local.lastVersion, null));
        assertNull(app.dataStore.getTable("A2"));
        assertNotNull(app.dataStore.getTable("A1"));
        // A successful download must also move the stored version past the one requested, so the
        // next sync starts from there.
        assertTrue(app.dataStore.getRestaurant().lastVersion > local.lastVersion);
    }

    @Test(expected = UnauthorizedException.class)
    public void orderCallWithABadSignatureIsRefused() throws Exception {
        // Appending one character to the restaurant's authPassword signs the request with a key
        // the server does not hold, so the call must throw UnauthorizedException instead of
        // filling the reply file.
        Restaurant local = Accounts.app().dataStore.getRestaurant();
        File reply = File.createTempFile("order", ".json");
        new ApiClient().downloadSignedFile("https://api.pos-service.example/order/updateOrders",
                local.authPassword + "x", reply,
                "{\"SerialNo\":\"1\",\"RestaurantID\":\"" + local.id + "\",\"LocalVersion\":0,\"BizData\":{}}");
    }
}
