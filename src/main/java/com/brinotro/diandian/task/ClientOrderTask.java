/*
 * Lists or updates client orders in the background for the stored restaurant. load and process set
 * taskType before execute, and fetchInBackground picks its branch from it. onPostExecute then
 * passes the Result to the callback under the same code. Neither branch downloads restaurant data
 * afterwards.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.entity.Restaurant;

public final class ClientOrderTask extends DialogAsyncTask {
	
	public ClientOrderTask(Context context, TaskCallback callback) {
		super(context, callback);
	}

	private Result<Object> fetchInBackground(Object... params) {
		Result<Object> result = new Result<Object>();
		MyApp app = (MyApp) context.getApplicationContext();
		UpdateDownloader service = app.downloader;
		Restaurant restaurant = app.dataStore.getRestaurant();
		
		try {
			// A taskType matching neither case leaves value null, which reaches handleResult as a
			// success.
			switch (taskType) {
			case 1: {
				Integer state = (Integer) params[0];
				Integer type = (Integer) params[1];
				String beginTime = (String) params[2];
				String endTime = (String) params[3];
				Boolean isHistory = (Boolean) params[4];
				
				OrderRecord entity = new OrderRecord();
				String restaurantId = restaurant.id;
				entity.restaurantId = restaurantId;
				// A null state or type leaves that field as OrderRecord sets it.
				if (state != null) {
					entity.state = state;
				}
				
				if (type != null) {
					entity.type = type;
				}

				// The time bounds and history flag go to the service as given, nulls included.
				result.value = service.listClientOrders(entity, beginTime,
						endTime, isHistory);
				
				break;
			}
			case 2: {
				String uniqueId = (String) params[0];
				Integer newState = (Integer) params[1];
				String rejectReason = (String) params[2];
				
				result.value = service.updateClientOrderState(uniqueId,
						newState, rejectReason);
				break;
			}
			}

		} catch (Exception e) {
			result.error = e;
		}

		return result;
	}
	
	public final void load(Integer state, Integer type, String beginTime, String endTime, Boolean isHistory) {
		taskType = 1;
		
		// The dialog is checked for null before use, so loading still runs when there is no
		// dialog.
		if (null != progressDialog) {
			progressDialog.setMessage("正在加载...");
		}
		
		execute(state, type, beginTime, endTime, isHistory);
	}
	
	public final void process(String uniqueId, int newState, String rejectReason) {

		if (null != progressDialog) {
			progressDialog.setMessage("正在处理...");
		}
		
		taskType = 2;
		// newState is boxed to an Integer on its way through execute and cast back in case 2.
		execute(uniqueId, newState, rejectReason);
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchInBackground(params);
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
