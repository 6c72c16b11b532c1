/*
 * Creates or updates the restaurant record behind a progress dialog. submit and update choose the
 * branch through taskType and call execute. work calls the downloader, then brings local data in
 * line with the server. onPostExecute routes the Result to the callback.
 */
package com.brinotro.diandian.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.util.DialogUtils;

/**
 * 提交餐厅信息任务
 */
public final class RestaurantTask extends DialogAsyncTask {
    public RestaurantTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    public final void submit(String name, String info, String owner) {
        progressDialog.setMessage("正在提交信息……");
        taskType = 1;
        execute(name, info, owner);
    }

    /**
     * The third argument here is the restaurant id, whereas submit's third argument is the owner.
     */
    public final void update(String name, String info, String restaurantId) {
        progressDialog.setMessage("正在更新信息……");
        taskType = 2;
        execute(name, info, restaurantId);
    }

    /**
     * A successful create wipes local data and downloads the new restaurant from version 0. An
     * update downloads the stored restaurant from its lastVersion instead.
     */
    private Result<Object> work(Object... params) {
        Result<Object> result = new Result<Object>();
        try {
            UpdateDownloader downloader = ((MyApp) context.getApplicationContext()).downloader;
            Object value = null;

            switch (taskType) {

                case 1:
                    // 提交
                    String name = (String) params[0];
                    String info = (String) params[1];
                    String owner = (String) params[2];
                    value = downloader.addRestaurant(name, info, owner);
                    if (value != null) {
                        // On success, addRestaurant's result is a Restaurant, and its id drives
                        // the full download below.
                        Restaurant restaurant = (Restaurant) value;
                        ((MyApp) context.getApplicationContext()).dataStore.clearAllData();
                        downloader.download(restaurant.id, 0, null);
                    } else {
                        // A failed submit shows this message and still completes with a null
                        // value, not an error.
                        // The dialog is shown on the main thread; this runs in doInBackground.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                DialogUtils.showMessage("提示", "餐厅信息提交失败", context).show();
                            }
                        });
                    }
                    break;

                case 2:
                    name = (String) params[0];
                    info = (String) params[1];
                    String restaurantId = (String) params[2];
                    value = downloader.updateRestaurant(restaurantId, name, info);
                    break;
            }

            // Create already downloaded inside its own branch, or skipped the download after a
            // failure, so only the other branches download here.
            if (taskType != 1) {
                Restaurant restaurant = ((MyApp) context.getApplicationContext()).dataStore.getRestaurant();
                downloader.download(restaurant.id, restaurant.lastVersion, null);
            }
            result.value = value;
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return work(params);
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
