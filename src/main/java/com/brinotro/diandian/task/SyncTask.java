package com.brinotro.diandian.task;

import android.content.Context;
import android.util.Pair;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.logic.sync.CheckoutInfo;
import com.brinotro.diandian.logic.sync.OrderService;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.CachedOrder.BillItem;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.entity.LocalBill.PaymentChannel;

import java.util.List;

public final class SyncTask extends DialogAsyncTask {

	public SyncTask(Context context, TaskCallback callback) {
		super(context, callback);
	}

	private Result<Object> syncInBackground(Object... params) {
		Result<Object> result = new Result<Object>();
		result.code = taskType;
		result.value = null;
		LocalCacheStore db = ((MyApp) context.getApplicationContext()).dataStore;
		OrderService service = new OrderService(db);

		try {
			switch (taskType) {
			case 1: 
				String restaurantId = (String) params[0];
				String deskId = (String) params[1];
				String remark = (String) params[2];
				ContactInfo contactInfo = (ContactInfo) params[3];
				int persons = (Integer) params[4];
				int type = (Integer) params[5];
				List<PaymentChannel> channelList = (List<PaymentChannel>) params[6];
				List<BillItem> costItems =  (List<BillItem>) params[7];

				result.value = service.submitOrder(restaurantId, deskId, remark, contactInfo,
						persons, type, channelList, costItems);
				if (1 == type && contactInfo != null) {
					db.saveLocalMisc(contactInfo);
				}
				break;
			case 2:  
				result.value = service.addItems(
						(String) params[0], 
						(String) params[1], 
						(List<BillItem>) params[3]);
				break;
			case 3: 
				db.getOrCreateDeviceId();
				result.value = service.cancelItems(
						(String) params[1],
						(boolean) params[0],
						(String) params[2],
						(double) params[3],
						(String) params[4],
						(String) params[5]);
				break;
			case 4: 
				result.value = service.checkOut(
						(CheckoutInfo) params[0]);
				break;
			case 5: 
				result.value = service.switchTable((String) params[0],
						(String) params[1]);
				break;
			case 6: 
				result.value = service.setItemsFlag(
						(String) params[0],
						(String) params[1]);
				break;
			case 7: 
				result.value = service.setItemsState((String) params[0],
						(List<Pair<String, Integer>>) params[1]);
				break;
			case 8: 
				result.value = service.updateOrders();
				break;
			}
		} catch (Exception e) {
			result.error = e;
		}

		return result;
	}
	
	public final void submitRecord(CheckoutInfo record) {
		progressDialog.setMessage("正在提交数据……");
		taskType = 4;
		execute(record);
	}
	
	public final void updateData(String srcDeskId, String destDeskId) {
		progressDialog.setMessage("正在更新数据……");
		taskType = 5;
		execute(srcDeskId, destDeskId);
	}
	
	public final void submitData(String restaurantId, String deskId, String remark, ContactInfo contactInfo,
			int persons, int type, List<PaymentChannel> channelList, List<BillItem> costItems) {
		progressDialog.setMessage("正在提交数据……");
		taskType = 1;
		execute(restaurantId, deskId, remark, contactInfo, persons, type, channelList, costItems);
	}
	
	public final void submitBatch(String restaurantId, String deskId, String remark, List<BillItem> costItems) {
		progressDialog.setMessage("正在提交数据……");
		taskType = 2;
		execute(restaurantId, deskId, remark, costItems);
	}
	
	public final void setStatus(String cacheKey, List<Pair<String, Integer>> states) {
		progressDialog.setMessage("正在设置状态……");
		taskType = 7;
		execute(cacheKey, states);
	}
	
	public final void cancelRequest(boolean isClearAll, String deskId, String name,
			double cost, String remark, String operator) {
		progressDialog.setMessage("正在请求撤销……");
		taskType = 3;
		execute(isClearAll, deskId, name, cost, remark, operator);
	}
	
	public final void expedite(String cacheKey, String uniqueId) {
		progressDialog.setMessage("正在请求加急……");
		taskType = 6;
		execute(cacheKey, uniqueId);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return syncInBackground(params);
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
