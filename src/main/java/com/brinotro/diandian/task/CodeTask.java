/*
 * Sends a voice verification code for a user name, or checks a code the user entered, behind a
 * progress dialog. send and verify choose the branch through taskType before calling execute. work
 * calls the matching downloader method and wraps its integer answer, or any exception, in a
 * Result. onPostExecute routes that Result to the callback.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;

public final class CodeTask extends DialogAsyncTask {

    public CodeTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    private Result<Object> work(Object... params) {
        Result<Object> result = new Result<Object>();
        UpdateDownloader downloader = ((MyApp) context.getApplicationContext()).downloader;

        // value stays null when taskType matches no case, so the callback then gets a null value
        // rather than an error.
        Integer value = null;
        try {
            switch (taskType) {

                case 1:
                    // 发送验证码
                    String userName = (String) params[0];
                    value = downloader.sendVoiceVerifyCode(userName);
                    break;

                case 2:
                    // 验证验证码
                    String code = (String) params[0];
                    value = downloader.verifyVoice(code);
                    break;
            }
            result.value = value;
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    /**
     * The user name reaches case 1 as params[0].
     */
    public final void send(String userName) {
        taskType = 1;
        progressDialog.setMessage("正在发送...");
        execute(userName);
    }

    /**
     * taskType is read both in doInBackground and in onPostExecute, so it has to be set before
     * execute, as here.
     */
    public final void verify(String code) {
        taskType = 2;
        progressDialog.setMessage("正在验证...");
        execute(code);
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
