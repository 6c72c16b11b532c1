/*
 * Changes the user's password in the background, then refreshes restaurant data from the stored
 * version. modify passes both passwords to execute, and onPostExecute sends the Result to the
 * callback's error or result handler.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.util.Md5Utils;

public final class ChangePasswordTask extends DialogAsyncTask {
	
	public ChangePasswordTask(Context context, TaskCallback callback) {
		super(context, callback);
	}
	
	private Result<Integer> modifyInBackground(String... params) {
		Result<Integer> result = new Result<Integer>();
		MyApp app = (MyApp) context.getApplicationContext();
		DataManager db = app.dataStore;
		Restaurant restaurant = db.getRestaurant();
		UpdateDownloader service = app.downloader;
		
		try {
			// The username from device preferences is put in front of each password before hashing
			// with Md5Utils.md5.
			String username = db.getDevicePref("username");
			
			String oldPwd = params[0];
			String newPwd = params[1];
			
			// 调用接口修改密码
			Integer statusCode = service.changePassword(username,
					Md5Utils.md5(username + oldPwd),
					Md5Utils.md5(username + newPwd));
			
			// The refresh runs whatever status code came back. If it throws, the exception
			// replaces the status as the error.
			service.download(restaurant.id,
					restaurant.lastVersion, null);

			// 返回修改密码请求结果
			result.value = statusCode;
		} catch (Exception e) {
			result.error = e;
		}

		return result;
	}
	
	public final void modify(String oldPwd, String newPwd) {
		progressDialog.setTitle("正在提交修改...");
		// A String[] is itself an Object[], so it becomes the varargs array as is, and the
		// (String[]) cast in doInBackground holds.
		execute(new String[] { oldPwd, newPwd });
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return modifyInBackground((String[]) params);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Result<?> r = (Result<?>) result;
		
		super.onPostExecute(r);
		if (null != r.error) {
			callback.handleError(taskType, r.error);
		} else {
			callback.handleResult(taskType, r.value);
		}
	}
}
