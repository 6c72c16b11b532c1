/*
 * Fetches a food sales report for a restaurant between two times, behind a progress dialog. query
 * sets taskType 1 and passes its arguments to execute. work calls the downloader and wraps the
 * returned JSONObject, or any exception, in a Result that onPostExecute hands to the callback.
 * Unlike the editing tasks, nothing is downloaded afterward.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;

import org.json.JSONObject;

public final class ReportTask extends DialogAsyncTask {
    public ReportTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    private Result<Object> work(Object... params) {
        Result<Object> result = new Result<Object>();
        try {
            UpdateDownloader downloader = ((MyApp) context.getApplicationContext()).downloader;
            // jo stays null for any taskType other than 1, and the callback then gets null as the
            // value.
            JSONObject jo = null;

            switch (taskType) {

                case 1:
                    // query report
                    String restaurantId = (String) params[0];
                    // The start and end times pass through unchanged as strings; work does no
                    // parsing or checking of them.
                    String startTime = (String) params[1];
                    String endTime = (String) params[2];
                    jo = downloader.queryFoodSalesReport(restaurantId, startTime, endTime);
                    break;
            }

            result.value = jo;
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    public final void query(String restaurantId, String startTime, String endTime) {
        progressDialog.setMessage("正在查询报表……");
        taskType = 1;
        execute(restaurantId, startTime, endTime);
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
