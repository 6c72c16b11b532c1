/*
 * Runs menu category edits (add, rename, delete and reorder) behind a progress dialog, then brings
 * local data up to date. Each public method stores a branch code in taskType, sets the dialog text
 * and calls execute. work switches on that code and calls one downloader request. It then
 * downloads from the stored restaurant's lastVersion and wraps the response code, or the caught
 * exception, in a Result. onPostExecute hands that Result to the callback under the same taskType.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.Restaurant;

import java.util.List;

public final class CategoryTask extends DialogAsyncTask {
    public CategoryTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    /**
     * The value is -1 when taskType matches no case. The download after the switch runs whatever
     * code the request returned, so an exception there reports an error even when the edit itself
     * went through.
     */
    private Result<Integer> work(Object... params) {
        Result<Integer> result = new Result<Integer>();

        MyApp app = (MyApp) context.getApplicationContext();
        DataManager dataManager = app.dataStore;
        UpdateDownloader downloader = app.downloader;
        Restaurant restaurant = dataManager.getRestaurant();
        Integer response = -1;
        try {
            switch (taskType) {

                case 1:
                    String caption = (String) params[0];
                    response = downloader.addMenuCategory(caption, restaurant.id);
                    break;

                case 2:
                    String id = (String) params[0];
                    caption = (String) params[1];
                    response = downloader.updateMenuCategory(id, caption);
                    break;

                case 3:
                    String ids = (String) params[0];
                    // Comma-separated ids are deleted one at a time, and the loop stops at the
                    // first code other than 200, which becomes the value. For example, "a,b,c"
                    // with "b" answering 404 never sends "c" and returns 404. An empty string
                    // still splits into one empty id, which is sent once.
                    String[] parts = ids.split(",");
                    for (String part : parts) {
                        response = downloader.deleteMenuCategory(part);
                        if (response != 200) {
                            break;
                        }
                    }
                    break;

                case 4:
                    List<Category> list = (List<Category>) params[0];
                    response = downloader.updateMenuCategoryOrder(list);
                    break;

            }

            downloader.download(restaurant.id, restaurant.lastVersion, null);
            result.value = response;
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    public final void submit(String caption) {
        progressDialog.setMessage("正在提交信息...");
        // taskType must be set before execute, because doInBackground reads it on the worker and
        // onPostExecute reads it again when reporting.
        taskType = 1;
        execute(caption);
    }

    public final void update(String id, String caption) {
        progressDialog.setMessage("正在更新信息...");
        taskType = 2;
        execute(id, caption);
    }

    public final void save(List<Category> categories) {
        progressDialog.setMessage("正在保存...");
        taskType = 4;
        execute(categories);
    }

    public final void delete(String id) {
        progressDialog.setMessage("正在删除信息...");
        taskType = 3;
        execute(id);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return work(params);
    }

    @Override
    protected final void onPostExecute(Object e) {
        // The base class's onPostExecute runs first. After that, an error goes to handleError and
        // anything else to handleResult, both keyed by the taskType chosen by the launching
        // method.
        Result<Object> result = (Result<Object>) e;
        super.onPostExecute(result);
        if (result.error != null) {
            callback.handleError(taskType, result.error);
        } else {
            callback.handleResult(taskType, result.value);
        }
    }
}
