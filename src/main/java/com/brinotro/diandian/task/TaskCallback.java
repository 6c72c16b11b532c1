/*
 * Receives a task's outcome. Subclasses implement handleResult. handleError maps an exception
 * category to a dialog, toast or session-timeout notice, shown with the stored context. The tasks
 * in this package call one or the other from onPostExecute, passing their taskType.
 */
package com.brinotro.diandian.task;

import android.content.Context;
import android.util.Log;

import com.brinotro.diandian.R;
import com.brinotro.diandian.api.ErrorCodes;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.Logger;
import com.brinotro.util.ToastUtil;

/**
 * 业务回调
 */
public abstract class TaskCallback {
    /**
     * Every dialog and toast shown by handleError uses this context.
     */
    public Context context;

    public TaskCallback(Context context) {
        this.context = context;
    }

    /**
     * 处理结果
     *
     * @param taskType 任务类型
     * @param value    结果
     */
    protected abstract void handleResult(int taskType, Object value);

    /**
     * 统一处理异常
     */
    public void handleError(int taskType, Exception error) {
        // Dispatches on the category from ErrorCodes.fromException. Only parameter, JSON and
        // unclassified errors are logged, and unclassified ones are also shown as network errors.
        switch (ErrorCodes.fromException(error)) {
            case NotSignInException:
                DialogUtils.showSessionTimeout(context);
                break;
            case ParamsInvalidException:
                logReport("DianDian", "Exception: " + Log.getStackTraceString(error));
                DialogUtils.showMessage("提示", "请求参数有误", context).show();
                break;
            case IOException:
                DialogUtils.showNetworkError(context);
                break;
            case HighVersionException:
                ToastUtil.showToast(context, R.string.error_version_high);
                break;
            case LowVersionException:
                ToastUtil.showToast(context, R.string.error_version_low);
                break;
            case JSONException:
                logReport("DianDian", "Exception: " + Log.getStackTraceString(error));
                // The exception's own message is shown as the dialog text.
                DialogUtils.showMessage("错误", error.getMessage(), context).show();
                break;
            default:
                logReport("DianDian", "Exception: " + Log.getStackTraceString(error));
                DialogUtils.showNetworkError(context);
                break;
        }
    }

    /**
     * Logs only when Logger.getInstance returns an instance; otherwise the message is dropped
     * silently.
     */
    private static void logReport(String tag, String message) {
        Logger logger = Logger.getInstance();
        if (logger != null) {
            logger.log(tag, message);
        }
    }
}
