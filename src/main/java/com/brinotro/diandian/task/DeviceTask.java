/*
 * Runs device-management calls in the background behind a progress dialog. A public starter sets
 * the dialog message and taskType, then calls execute; deviceInBackground dispatches on that code,
 * and onPostExecute passes the Result to the callback's error or result handler tagged with the
 * same code. Codes 1 and 2 also download the restaurant's last version after registering or
 * updating a device.
 */
package com.brinotro.diandian.task;

import android.content.Context;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.Restaurant;

public final class DeviceTask extends DialogAsyncTask {

	public DeviceTask(Context context, TaskCallback callback) {
		super(context, callback);
	}
	
	private Result<Object> deviceInBackground(Object... params) {
		Result<Object> result = new Result<Object>();
		MyApp app = (MyApp) context.getApplicationContext();
		UpdateDownloader service = app.downloader;
		Restaurant restaurant = app.dataStore.getRestaurant();
		
		try {
			Object data = null;
			
			// Codes: 1 register with password, 2 update, 3 delete by ids, 4 list the restaurant's
			// devices; any other code yields a null value.
			switch (taskType) {
			case 1: {
				DeviceRecord device = (DeviceRecord) params[0];
				String password = (String) params[1];

				data = service.registerDevice(device, password);
				service.download(restaurant.id,
						restaurant.lastVersion, null);
				break;
			}
			case 2: {
				data = service.updateDevice((DeviceRecord) params[0]);
				service.download(restaurant.id,
						restaurant.lastVersion, null);
				break;
			}
			case 3: {
				String deviceIds = (String) params[0];
				// Ids are deleted one by one and the loop stops at the first status other than
				// 200, e.g. "a,b,c" with b failing returns b's status and c is never deleted.
				String[] ids = deviceIds.split(",");
				for (String id : ids) {
					data = service.deleteDevice(id);

					if ((Integer) data != 200) {
						break;
					}
				}

				break;
			}
			case 4:
				data = service.listDevices(restaurant.id);
				break;
			}

			result.value = data;
		} catch (Exception e) {
			result.error = e;
		}

		return result;
	}
	
	public final void loadDeviceInfo() {
		progressDialog.setMessage("正在加载设备信息...");
		taskType = 4;
		execute();
	}
	
	public final void unregisterDevice(String deviceIds) {
		progressDialog.setMessage("正在注销设备...");
		taskType = 3;
		execute(deviceIds);
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return deviceInBackground(params);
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
