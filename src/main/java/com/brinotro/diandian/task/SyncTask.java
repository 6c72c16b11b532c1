/*
 * Runs order operations in the background, behind a progress dialog, through an OrderService built
 * on the app's LocalCacheStore. Each public starter sets the dialog message and a taskType code,
 * then passes its arguments to execute in a fixed order; syncInBackground casts params by position
 * according to that code, and onPostExecute hands the error or value to the callback tagged with
 * the same code. An AsyncTask can only be executed once, so each instance serves one call.
 */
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
		// The result also records which operation produced it.
		result.code = taskType;
		result.value = null;
		LocalCacheStore db = ((MyApp) context.getApplicationContext()).dataStore;
		OrderService service = new OrderService(db);

		try {
			switch (taskType) {
			case 1: 
				String serialNo = (String) params[0];
				String tableName = (String) params[1];
				String waiter = (String) params[2];
				ContactInfo contactInfo = (ContactInfo) params[3];
				int from = (Integer) params[4];
				int type = (Integer) params[5];
				// These list casts are unchecked, so a wrong element type only fails later when
				// the elements are used.
				List<PaymentChannel> payments = (List<PaymentChannel>) params[6];
				List<BillItem> items =  (List<BillItem>) params[7];

				result.value = service.submitOrder(serialNo, tableName, waiter, contactInfo,
						from, type, payments, items);
				// The contact is stored locally only for order type 1 with a non-null contact, and
				// only after submitOrder returns without throwing.
				if (1 == type && contactInfo != null) {
					db.saveLocalMisc(contactInfo);
				}
				break;
			case 2:  
				// Reads serialNo, billId and the item list at index 3, matching the order in which
				// addItems packs its arguments.
				result.value = service.addItems(
						(String) params[0], 
						(String) params[1], 
						(List<BillItem>) params[3]);
				break;
			case 3: 
				db.getOrCreateDeviceId();
				// Arguments arrive as (force, billId, itemId, amount, operator, reason) but the
				// service takes billId before force; the primitive casts unbox the Boolean and
				// Double created by autoboxing in execute.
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
				// Code 6 comes from expedite, which packs billId and itemId.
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
	
	public final void checkOut(CheckoutInfo checkoutInfo) {
		progressDialog.setMessage("正在提交数据……");
		taskType = 4;
		execute(checkoutInfo);
	}
	
	public final void switchTable(String billId, String newTable) {
		progressDialog.setMessage("正在更新数据……");
		taskType = 5;
		execute(billId, newTable);
	}
	
	public final void submitOrder(String serialNo, String tableName, String waiter, ContactInfo contactInfo,
			int from, int type, List<PaymentChannel> payments, List<BillItem> items) {
		progressDialog.setMessage("正在提交数据……");
		taskType = 1;
		execute(serialNo, tableName, waiter, contactInfo, from, type, payments, items);
	}
	
	public final void addItems(String serialNo, String billId, String waiter, List<BillItem> items) {
		progressDialog.setMessage("正在提交数据……");
		taskType = 2;
		execute(serialNo, billId, waiter, items);
	}
	
	public final void setItemsState(String billId, List<Pair<String, Integer>> states) {
		progressDialog.setMessage("正在设置状态……");
		taskType = 7;
		execute(billId, states);
	}
	
	public final void cancelItems(boolean force, String billId, String itemId,
			double amount, String operator, String reason) {
		progressDialog.setMessage("正在请求撤销……");
		taskType = 3;
		execute(force, billId, itemId, amount, operator, reason);
	}
	
	public final void expedite(String billId, String itemId) {
		progressDialog.setMessage("正在请求加急……");
		taskType = 6;
		execute(billId, itemId);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return syncInBackground(params);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		// doInBackground always returns the Result built by syncInBackground, so this cast matches
		// it.
		Result<?> r = (Result<?>) result;
		
		super.onPostExecute(r);
		if (null != r.error) {
			callback.handleError(taskType, r.error);
		} else {
			callback.handleResult(taskType, r.value);
		}
	}
}
