/*
 * The public methods choose add, delete or update through taskType, set the dialog text and call
 * execute. work sends the matching downloader request, with the stored restaurant's id for adds.
 * It then downloads and returns the response code in a Result. onPostExecute routes that code, or
 * the caught exception, to the callback under the same taskType.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Restaurant;

/**
 * Misc record edits (printers, remarks, receipt settings, garnish groups, set meals), each followed
 * by a download from the stored restaurant version.
 */
public final class MiscTask extends DialogAsyncTask {
    public MiscTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    private Result<Integer> work(Object... params) {
        Result<Integer> result = new Result<Integer>();

        MyApp app = (MyApp) context.getApplicationContext();
        UpdateDownloader downloader = app.downloader;
        DataManager dataManager = app.dataStore;
        Restaurant restaurant = dataManager.getRestaurant();
        // -1 is the value when taskType matches no case.
        Integer response = -1;
        try {
            switch (taskType) {
                case 1:
                    String id = (String) params[0];
                    String dataJson = (String) params[1];
                    // save takes type as an int, which the varargs call boxes to Integer and this
                    // cast unboxes.
                    int type = (Integer) params[2];
                    String referer = (String) params[3];
                    response = downloader.addMisc(id, dataJson, type, restaurant.id, referer);
                    break;
                case 2:
                    String recordId = (String) params[0];
                    response = downloader.deleteMisc(recordId);
                    break;
                case 3:
                    id = (String) params[0];
                    dataJson = (String) params[1];
                    response = downloader.updateMisc(id, dataJson);
                    break;
            }

            // The download runs after each branch, even when the response is not 200, and an
            // exception there replaces the code with an error.
            downloader.download(restaurant.id, restaurant.lastVersion, null);
            result.value = response;
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    public final void delete(String recordId) {
        taskType = 2;
        progressDialog.setMessage("正在删除信息...");
        execute(recordId);
    }

    /**
     * Only the record id and its JSON are sent, so type and referer cannot be changed through
     * update.
     */
    public final void update(String recordId, String dataJson) {
        taskType = 3;
        progressDialog.setMessage("正在更新信息...");
        execute(recordId, dataJson);
    }

    /**
     * A null id adds a new record; referer ties the record to another one (a category for a
     * garnish group).
     */
    public final void save(String id, String dataJson, int type, String referer) {
        taskType = 1;
        progressDialog.setMessage("正在保存数据...");
        execute(id, dataJson, type, referer);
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
