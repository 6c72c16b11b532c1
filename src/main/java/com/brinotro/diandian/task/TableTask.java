/*
 * Adds, updates or deletes dining tables in the background, then refreshes restaurant data from
 * the stored version. The starter methods set taskType before execute, and dataInBackground builds
 * a TaskResult that holds the status code. onPostExecute sends that result, or the exception, to
 * the callback under the same code.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.entity.Restaurant;

public final class TableTask extends DialogAsyncTask {

	public TableTask(Context context, TaskCallback callback) {
		super(context, callback);
	}
	
	private Result<TaskResult> dataInBackground(Object... params) {
		Result<TaskResult> result = new Result<TaskResult>();
		MyApp app = (MyApp) context.getApplicationContext();
		Restaurant restaurant = app.dataStore.getRestaurant();
		UpdateDownloader service = app.downloader;
		
		try {
			TaskResult taskResult = null;
			
			switch (taskType) {
			case 1: {
				String restaurantId = restaurant.id;
				String name = (String) params[0];
				Integer maxSeats = (Integer) params[1];
				String qrCode = (String) params[2];

				StringBuilder message = new StringBuilder();
				taskResult = new TaskResult();
				// message is handed to the service to fill; its text is kept only when the status
				// is not 200.
				int statusCode = service.addDinningTable(restaurantId, name,
						maxSeats, qrCode, message);
				taskResult.statusCode = statusCode;
				if (statusCode != 200) {
					taskResult.message = message.toString();
				}
				break;
			}
			case 2: {
				String tableId = (String) params[0];
				String name = (String) params[1];
				Integer capacity = (Integer) params[2];
				String qrCode = (String) params[3];

				taskResult = new TaskResult();
				taskResult.statusCode = service.updateDinningTable(tableId,
						name, capacity, qrCode);
				break;
			}
			case 3: {
				String ids = (String) params[0];
				// IDs are deleted in order, each with a fresh TaskResult, so the result holds the
				// last status tried. For "t1,t2,t3" with t2 failing, t1 is deleted, t3 is never
				// tried, and t2's code is returned.
				String[] idsArray = ids.split(",");
				
				for (String id : idsArray) {
					taskResult = new TaskResult();
					taskResult.statusCode = service.deleteDinningTable(id);

					if (taskResult.statusCode != 200) {
						break;
					}
				}

				break;
			}
			}

			// 同步远程数据到本地db
			service.download(restaurant.id, restaurant.lastVersion, null); 
			result.value = taskResult;
		} catch (Exception e) {
			result.error = e;
		}

		return result;
	}
	
	public final void submitInfo(String name, int capacity, String qrCode) {
		progressDialog.setMessage("正在提交信息……");
		taskType = 1;
		// capacity is boxed on its way through execute and cast back to Integer in case 1.
		execute(name, capacity, qrCode);
	}
	
	public final void updateInfo(String tableId, String name, int capacity, String qrCode) {
		progressDialog.setMessage("正在更新信息……");
		taskType = 2;
		execute(tableId, name, capacity, qrCode);
	}
	
	public final void deleteInfo(String tableIds) {
		progressDialog.setMessage("正在删除信息……");
		taskType = 3;
		execute(tableIds);
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return dataInBackground(params);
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
