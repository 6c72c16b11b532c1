/*
 * Edits menu dishes behind a progress dialog: add, update, delete, change state, move to another
 * category and reorder. Each public method stores a branch code in taskType and passes its
 * arguments to execute in a fixed order. work casts them back by position, calls one downloader
 * request, then downloads from the stored restaurant's lastVersion. The response code or caught
 * exception reaches the callback from onPostExecute, keyed by the same taskType.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.Restaurant;

import java.io.File;
import java.util.List;

public final class ItemTask extends DialogAsyncTask {

    public ItemTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    public final void delete(String id) {
        this.taskType = 3;
        progressDialog.setMessage("正在删除信息...");
        execute(id);
    }

    /**
     * menuItemIds reaches the downloader as one string. Unlike delete, this branch does not split
     * it.
     */
    public final void changeCategory(String menuItemIds, String categoryId) {
        progressDialog.setMessage("正在更改分类...");
        taskType = 5;
        execute(menuItemIds, categoryId);
    }

    /**
     * state travels boxed as an Integer and is cast back in case 4 together with the ids and
     * restaurant id, in that order.
     */
    public final void updateStatus(String menuItemIds, String restaurantId, Integer state) {
        progressDialog.setMessage("正在更新状态...");
        taskType = 4;
        execute(menuItemIds, restaurantId, state);
    }

    /**
     * price is autoboxed to Double by the varargs call and unboxed again in case 1. The eight
     * arguments must stay in the order case 1 reads them.
     */
    public final void submit(String categoryId, String name, String description, double price, File icon, File photo,
            Integer state, String moreInfo) {
        progressDialog.setMessage("正在提交信息...");
        this.taskType = 1;
        execute(categoryId, name, description, price, icon, photo, state, moreInfo);
    }

    public final void save(String categoryId, List<Dish> menuItems) {
        progressDialog.setMessage("正在保存...");
        taskType = 6;
        execute(categoryId, menuItems);
    }

    /**
     * Uses the same argument order as submit, with the dish id in place of the category id,
     * because case 2 reads the same positions.
     */
    public final void update(String menuItemId, String name, String description, double unitPrice, File icon,
            File photo, Integer state, String moreInfo) {
        progressDialog.setMessage("正在更新信息...");
        taskType = 2;
        execute(menuItemId, name, description, unitPrice, icon, photo, state, moreInfo);
    }

    private Result<Integer> work(Object... params) {
        Result<Integer> result = new Result<Integer>();

        MyApp app = (MyApp) context.getApplicationContext();
        UpdateDownloader downloader = app.downloader;
        // -1 is returned as the value when taskType matches no case.
        Integer response = -1;
        try {
            switch (taskType) {

                case 1:
                    String categoryId = (String) params[0];
                    String name = (String) params[1];
                    String description = (String) params[2];
                    double unitPrice = (Double) params[3];
                    File icon = (File) params[4];
                    File photo = (File) params[5];
                    Integer state = (Integer) params[6];
                    String moreInfo = (String) params[7];
                    response = downloader.addMenu(categoryId, name, description, unitPrice, icon, photo, state,
                            moreInfo);
                    break;

                case 2:
                    String id = (String) params[0];
                    name = (String) params[1];
                    description = (String) params[2];
                    unitPrice = (Double) params[3];
                    icon = (File) params[4];
                    photo = (File) params[5];
                    state = (Integer) params[6];
                    moreInfo = (String) params[7];
                    response = downloader.updateMenu(id, name, description, unitPrice, icon, photo, state, moreInfo);
                    break;

                case 3:
                    String ids = (String) params[0];
                    // Each comma-separated id is deleted in turn until a code other than 200 comes
                    // back, and that code is the value. For example, "x,y" with "x" answering 500
                    // never sends "y" and returns 500.
                    String[] parts = ids.split(",");
                    for (String part : parts) {
                        response = downloader.deleteMenu(part);
                        if (response != 200) {
                            break;
                        }
                    }
                    break;

                case 4:
                    String menuItemIds = (String) params[0];
                    String restaurantId = (String) params[1];
                    state = (Integer) params[2];
                    response = downloader.updateMenuState(menuItemIds, restaurantId, state);
                    break;

                case 5:
                    menuItemIds = (String) params[0];
                    categoryId = (String) params[1];
                    response = downloader.updateMenuCategoryRef(menuItemIds, categoryId);
                    break;

                case 6:
                    categoryId = (String) params[0];
                    List<Dish> menuItems = (List<Dish>) params[1];
                    response = downloader.updateMenuOrder(categoryId, menuItems);
                    break;
            }

            // The download runs after every branch, whatever the response. If it throws, the task
            // reports an error instead of the request's code.
            Restaurant restaurant = ((MyApp) context.getApplicationContext()).dataStore.getRestaurant();
            downloader.download(restaurant.id, restaurant.lastVersion, null);
            result.value = response;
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
