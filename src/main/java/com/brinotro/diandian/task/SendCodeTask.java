/*
 * Runs the account service's sendCode call off the main thread and reports its return value, or
 * its exception, to the callback with task type 1.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;

/**
 * Sends the share sign-in code by SMS; the callback gets the service's LoginResponse.
 */
public final class SendCodeTask extends DialogAsyncTask {

    public SendCodeTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    /**
     * The phone number reaches doInBackground as params[0].
     */
    public final void send(String phone) {
        taskType = 1;
        progressDialog.setMessage("正在发送...");
        execute(phone);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        Result<Object> result = new Result<Object>();
        try {
            // Any exception here, including a failed String cast of params[0], is returned as the
            // error and not thrown.
            result.value = ((MyApp) context.getApplicationContext()).accountService.sendCode((String) params[0]);
        } catch (Exception e) {
            result.error = e;
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object e) {
        Result<Object> result = (Result<Object>) e;
        super.onPostExecute(result);
        // When an error is set, only handleError is called.
        if (result.error != null) {
            callback.handleError(taskType, result.error);
        } else {
            callback.handleResult(taskType, result.value);
        }
    }
}
