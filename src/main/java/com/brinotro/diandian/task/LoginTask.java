/*
 * Signs a user in or resets a password off the main thread. For sign-in, doInBackground reads the
 * server's JSON into the downloader's session fields and a Restaurant. It then decides whether
 * local data is kept, registers this device according to the user category and downloads
 * restaurant data, reporting progress through listener. Finally it saves user prefs and runs the
 * session initializer. The Restaurant or reset result, or the exception, goes to the callback from
 * onPostExecute.
 */
package com.brinotro.diandian.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient.ProgressListener;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.NamedItem;
import com.brinotro.diandian.entity.Restaurant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登陆任务
 */
public final class LoginTask extends DialogAsyncTask {
    /**
     * Progress listener handed to the restaurant download during sign-in. It is null unless a
     * caller assigns it before login.
     */
    public ProgressListener listener;

    public LoginTask(Context context, TaskCallback callback) {
        super(context, callback, (byte) 0);
    }

    /**
     * No dialog message is set here, unlike reset, which builds its own ProgressDialog with a
     * message.
     */
    public final void login(String username, String password, String deviceToken) {
        taskType = 1;
        execute(username, password, deviceToken);
    }

    public final void reset(String username, String newPassword, String verifyCode) {
        taskType = 2;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在重置……");
        execute(username, newPassword, verifyCode);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        Result<Object> result = new Result<Object>();

        MyApp app = (MyApp) context.getApplicationContext();
        LocalCacheStore dataManager = app.dataStore;
        UpdateDownloader downloader = app.downloader;
        Restaurant restaurant = null;
        try {
            switch (taskType) {

                case 1:
                    // 登录
                    String loginUsername = (String) params[0];
                    String password = (String) params[1];
                    String deviceToken = (String) params[2];

                    JSONObject loginResponse = downloader.login(loginUsername, password);
                    if (loginResponse == null) {
                        downloader.signedIn = false;
                        // A null login response marks the downloader as signed out and fails the
                        // task with an IOException.
                        throw new IOException();
                    }
                    int userCategory = loginResponse.getInt("UserCategory");
                    String realName = null;
                    if (!loginResponse.isNull("Name")) {
                        realName = loginResponse.getString("Name");
                    }

                    // Without a RestaurantID, restaurant stays null, so device registration and
                    // the download are skipped. The prefs and session initializer still run, and
                    // the callback receives a null value.
                    if (!loginResponse.isNull("RestaurantID")) {
                        restaurant = new Restaurant(loginResponse.getString("RestaurantID"));
                        restaurant.lastVersion = loginResponse.getInt("LastVersion");
                        restaurant.authPassword = loginResponse.getString("AuthPassword");
                        restaurant.level = loginResponse.isNull("Level") ? null : loginResponse.getInt("Level");
                        // ExpireDate is read as a millisecond timestamp into a java.sql.Date.
                        restaurant.expireDate = loginResponse.isNull("ExpireDate") ? null : new Date(loginResponse
                                .getLong("ExpireDate"));
                    }

                    if (!loginResponse.isNull("Validated")) {
                        // Only the value 1 counts as validated. An absent field leaves the
                        // downloader's previous flag unchanged, and the same holds for
                        // UserCellPhone below.
                        downloader.validated = loginResponse.getInt("Validated") == 1;
                    }

                    if (!loginResponse.isNull("UserCellPhone")) {
                        downloader.cellPhone = loginResponse.getString("UserCellPhone");
                    }

                    downloader.signedIn = true;

                    downloader.username = loginUsername;
                    downloader.userCategory = userCategory;
                    downloader.realName = realName;
                    result.value = restaurant;
                    // Version 0 makes the download start from scratch, as on a first login or a
                    // switch of restaurant. Only a stored restaurant with the same id keeps its
                    // local lastVersion. The LastVersion sent by the server is not used for this
                    // download.
                    int lastVersion = 0;
                    if (restaurant != null) {
                        Restaurant oldRestaurant = dataManager.getRestaurant();
                        // 如果和上次的餐厅是同一个餐厅则保留数据
                        if (oldRestaurant != null) {
                            if (restaurant.id.equals(oldRestaurant.id)) {
                                lastVersion = oldRestaurant.lastVersion;
                                if (restaurant.level != oldRestaurant.level) {
                                    dataManager.updateRestaurantLevel(restaurant.level, restaurant.expireDate);
                                }
                            } else {
                                // A different restaurant wipes local data, so the download from
                                // version 0 is not mixed with the old restaurant's records.
                                dataManager.clearAllData();
                            }
                        }

                        // A device id left from an earlier session is deleted on the server and
                        // its pref cleared before a new device is registered.
                        String oldDeviceID = dataManager.getDevicePref("OldDeviceID");
                        if (oldDeviceID != null) {
                            downloader.deleteDevice(oldDeviceID);
                            dataManager.savePref("OldDeviceID", null);
                        }
                        // Categories 2, 3 and 1 each need a newly created device id. Category 2
                        // registers a device named "厨房" with the push token, while 3 and 1
                        // register under the user's real name with the token "false". Any other
                        // category registers nothing.
                        if (downloader.userCategory == 2) {
                            String deviceID = dataManager.newDeviceId();
                            if (deviceID == null) {
                                // If newDeviceId returns null, login aborts with this exception.
                                throw new FileNotFoundException("Create new device ID failure!");
                            }
                            DeviceRecord rd = new DeviceRecord(deviceID, "厨房", 1, 0, 0, restaurant.id, 0);
                            downloader.registerDevice(rd, deviceToken);
                        } else if (downloader.userCategory == 3) {
                            String deviceID = dataManager.newDeviceId();
                            if (deviceID == null) {
                                throw new FileNotFoundException("Create new device ID failure!");
                            }
                            DeviceRecord rd = new DeviceRecord(deviceID, downloader.realName, 0, 0, 0,
                                    restaurant.id, 0);
                            downloader.registerDevice(rd, "false");
                            // Category 3 also caches the payment channels as a JSON array string
                            // in the "casher_pay_channel" pref. A null list leaves that pref as it
                            // was.
                            List<NamedItem> paymentChannels = downloader.listPaymentChannels(restaurant.id, lastVersion);
                            if (paymentChannels != null) {
                                JSONArray ja = new JSONArray();
                                for (NamedItem item : paymentChannels) {
                                    ja.put(item.toJson());
                                }
                                dataManager.savePref("casher_pay_channel", ja.toString());
                            }
                        } else if (downloader.userCategory == 1) {
                            String deviceID = dataManager.newDeviceId();
                            if (deviceID == null) {
                                throw new FileNotFoundException("Create new device ID failure!");
                            }
                            DeviceRecord rd = new DeviceRecord(deviceID, downloader.realName, 0, 0, 0,
                                    restaurant.id, 0);
                            downloader.registerDevice(rd, "false");
                        }

                        downloader.download(restaurant.id, lastVersion, listener);
                    }

                    // These prefs are written on every successful sign-in, with or without a
                    // restaurant, and RealName may be saved as null.
                    dataManager.savePref("UserType", Integer.toString(downloader.userCategory));
                    dataManager.savePref("RealName", downloader.realName);
                    dataManager.savePref("username", loginUsername);

                    app.sessionInitializer.init();
                    break;

                case 2:
                    String username = (String) params[0];
                    String newPassword = (String) params[1];
                    String verifyCode = (String) params[2];
                    result.value = downloader.resetPassword(username, newPassword, verifyCode);
                    break;
            }
        } catch (Exception e) {
            result.error = e;
            // The stack trace is printed in addition to passing the exception on through
            // result.error.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Object e) {
        Result<Object> result = (Result<Object>) e;
        super.onPostExecute(result);
        if (result.error != null) {
            callback.handleError(taskType, result.error);
        } else {
            callback.handleResult(taskType, result.value);
        }
    }
}
