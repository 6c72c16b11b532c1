/*
 * Each public method records its branch in taskType, sets the dialog text and calls execute. work
 * runs the upload or the delete, then the download, and puts the server's integer code in a
 * Result. onPostExecute passes that code, or the caught exception, to the callback under the same
 * taskType.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Restaurant;

import java.io.File;

/**
 * Restaurant photo upload and delete, followed by a download from the stored restaurant version.
 */
public final class ImageTask extends DialogAsyncTask {
    public ImageTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    private Result<Integer> work(Object... params) {
        Result<Integer> result = new Result<Integer>();
        try {
            MyApp app = (MyApp) context.getApplicationContext();
            UpdateDownloader downloader = app.downloader;
            DataManager dataManager = app.dataStore;
            // code stays null for an unmatched taskType. The download below runs whatever the code
            // is. The stored restaurant is read inside the try, so a missing one ends up in
            // result.error instead of escaping.
            Integer code = null;

            switch (taskType) {
                case 1:
                    String restaurantId = (String) params[0];
                    File file = (File) params[1];
                    code = downloader.uploadRestaurantPhoto(restaurantId, file);
                    break;

                case 2:
                    String photoId = (String) params[0];
                    code = downloader.deletePhoto(photoId);
                    break;
            }

            Restaurant restaurant = dataManager.getRestaurant();
            downloader.download(restaurant.id, restaurant.lastVersion, null);
            result.value = code;
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    public final void delete(String photoId) {
        taskType = 2;
        progressDialog.setMessage("正在删除图片……");
        execute(photoId);
    }

    /**
     * The restaurant id and the file travel as params[0] and params[1] in this order, and case 1
     * casts them back to String and File.
     */
    public final void upload(String restaurantId, File file) {
        taskType = 1;
        progressDialog.setMessage("正在上传图片……");
        execute(restaurantId, file);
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
