/*
 * Checks how ApiClient turns server replies into results or typed exceptions. The cases are:
 * unknown user and wrong password at login, calls without a session, a missing parameter, a server
 * failure, a taken user name, a second kitchen account and a second kitchen device. StubServer
 * starts once per class and is reset before each test. Each test therefore registers its owner
 * afresh through owner(), which runs captcha, register and login in that order and returns a
 * client holding the session.
 */
package com.brinotro.diandian.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient's status handling against the replacement server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void clearServer() {
        // Resetting before every test lets the name boss be registered again in each one without
        // clashing.
        StubServer.reset();
    }

    /**
     * Hashes the user name joined to the plain password, so pwd("boss", "secret") is the MD5 of
     * "bosssecret". Registration and login must use the same hash for a user to sign in.
     */
    private static String pwd(String user, String plain) {
        return Md5Utils.md5(user + plain);
    }

    /** Registers an owner with the captcha's code, as RegActivity does, and signs in. */
    private static ApiClient owner(String name) throws Exception {
        ApiClient api = new ApiClient();
        List<NameValuePair> size = new ArrayList<NameValuePair>();
        size.add(new BasicNameValuePair("Width", "180"));
        size.add(new BasicNameValuePair("Height", "60"));
        // Fetching the captcha image first makes the server issue the code that lastCaptcha()
        // returns. The body is consumed so the connection is released before the next call on this
        // client.
        api.getRequest("https://api.restaurant.example/validateCode", size).getEntity().consumeContent();
        Employee owner = new Employee();
        owner.name = name;
        owner.cellPhone = "13800000000";
        assertEquals(200, api.registerUser(owner, pwd(name, "secret"), StubServer.lastCaptcha()));
        api.login(name, pwd(name, "secret"));
        return api;
    }

    /**
     * Builds an unsaved Employee for addUser; two accounts of role 2 in one restaurant are
     * refused, as the kitchen test shows.
     */
    private static Employee staff(String name, int role, String restaurantId) {
        Employee e = new Employee();
        e.name = name;
        e.realName = name;
        e.setRole(role);
        e.restaurantId = restaurantId;
        return e;
    }

    @Test
    public void loginThrowsForUnknownUserAndWrongPassword() throws Exception {
        // The owner is registered on its own client, and login then runs on a fresh one that needs
        // no prior session.
        owner("boss");
        ApiClient api = new ApiClient();
        try {
            api.login("nobody", pwd("nobody", "secret"));
            fail();
        } catch (UserNotFoundException expected) {
        }
        try {
            api.login("boss", pwd("boss", "wrong"));
            fail();
        } catch (WrongPasswordException expected) {
        }
        // UserCategory 0 marks the registered owner, and a successful login leaves the session
        // cookie on the client.
        JSONObject json = api.login("boss", pwd("boss", "secret"));
        assertEquals(0, json.getInt("UserCategory"));
        assertNotNull(api.sessionCookie);
    }

    @Test
    public void requestWithoutSessionIsUnauthorized() throws Exception {
        Restaurant r = owner("boss").addRestaurant("Noodles", "", "boss");
        try {
            // A new ApiClient has no session cookie, so the server refuses even a valid restaurant
            // id.
            new ApiClient().addMenuCategory("Hot", r.id);
            fail();
        } catch (UnauthorizedException expected) {
        }
    }

    @Test(expected = BadRequestException.class)
    public void missingParameterIsBadRequest() throws Exception {
        ApiClient api = owner("boss");
        // The null category caption is the missing parameter.
        api.addMenuCategory(null, api.addRestaurant("Noodles", "", "boss").id);
    }

    @Test(expected = DataException.class)
    public void serverFailureIsDataException() throws Exception {
        ApiClient api = owner("boss");
        // These report arguments make the server fail, and ApiClient reports that as
        // DataException, not as a bad request.
        api.queryDetailListReport(api.addRestaurant("Noodles", "", "boss").id, 1, 10, "yesterday", null);
    }

    @Test
    public void addUserRefusesTakenNameAndSecondKitchen() throws Exception {
        ApiClient api = owner("boss");
        Restaurant r = api.addRestaurant("Noodles", "", "boss");
        assertEquals(200, api.addUser(staff("amy", 1, r.id), pwd("amy", "1")));
        try {
            // The name check wins over the role: amy is refused with UserExistsException even
            // under another role.
            api.addUser(staff("amy", 3, r.id), pwd("amy", "2"));
            fail();
        } catch (UserExistsException expected) {
        }
        assertEquals(200, api.addUser(staff("cook", 2, r.id), pwd("cook", "1")));
        try {
            // Role 2 allows one account per restaurant, so a second one fails with
            // KitchenExistException even under a new name.
            api.addUser(staff("cook2", 2, r.id), pwd("cook2", "1"));
            fail();
        } catch (KitchenExistException expected) {
        }
    }

    @Test
    public void secondKitchenDeviceNeedsReplaceOrKeep() throws Exception {
        ApiClient api = owner("boss");
        Restaurant r = api.addRestaurant("Noodles", "", "boss");
        // The string argument says what to do when a kitchen device is already registered. "false"
        // refuses, "true" replaces the old device so the count stays 1, and "falseAndNew" keeps it
        // and adds the new one, giving 2.
        assertEquals(200, api.registerDevice(new DeviceRecord("k1", "厨房", 1, 0, 0, r.id, 0), "false"));
        try {
            api.registerDevice(new DeviceRecord("k2", "厨房", 1, 0, 0, r.id, 0), "false");
            fail();
        } catch (KitchenExistException expected) {
        }
        assertEquals(200, api.registerDevice(new DeviceRecord("k2", "厨房", 1, 0, 0, r.id, 0), "true"));
        assertEquals(1, api.listDevices(r.id).size());
        assertEquals(200, api.registerDevice(new DeviceRecord("k3", "厨房", 1, 0, 0, r.id, 0), "falseAndNew"));
        assertEquals(2, api.listDevices(r.id).size());
    }
}
