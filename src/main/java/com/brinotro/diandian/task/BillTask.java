/*
 * Runs one of two restaurant bill calls off the main thread and passes the outcome to the callback
 * under a task type. Each public method sets taskType before it calls execute. The background step
 * switches on that type and wraps the value or any exception in a Result, which onPostExecute
 * routes to handleError or handleResult.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.util.Md5Utils;

public final class BillTask extends DialogAsyncTask {

	public BillTask(Context context, TaskCallback callback) {
		super(context, callback, (byte) 0);
	}
	
	private Result<Object> queryData(Object... params) {
		Result<Object> result = new Result<Object>();
		MyApp app = (MyApp) context.getApplicationContext();
		Restaurant restaurant = app.dataStore.getRestaurant();
		UpdateDownloader service = app.downloader;
		String restaurantId = restaurant.id;
		
		try {
			Object data = null;
			
			// With any other taskType, data stays null and the callback receives a null value.
			switch (taskType) {
			case 1: {
				data = service.queryDetailListReport(restaurantId, 
						(Integer) params[0], (Integer) params[1], 
						(String) params[2], (String) params[3]);
				break;
			}
			case 2: {
				String password = (String) params[0];
				// The digest covers the stored username followed by the password, not the password
				// alone.
				String digest = Md5Utils.md5(service.username + password);
				data = service.deleteBill(restaurantId, digest);
				break;
			}

			}

			result.value = data;

		} catch (Exception e) {
			result.error = e;
		}

		return result;
	}
	
	public final void queryDetailList(int page, String beginTime, String endTime) {
		taskType = 1;
		// The page size is fixed at 10. The argument order (page, size, begin, end) must match the
		// casts in case 1.
		execute(page, 10, beginTime, endTime);
	}
	
	public final void clearBills(String password) {
		taskType = 2;
		execute(password);
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return queryData(params);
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
