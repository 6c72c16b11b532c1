/*
 * Builds a refund request as JSON and posts it through ApiClient with the restaurant's auth
 * password, then parses the reply file into the result. doInBackground reads refund's six
 * arguments back by position, so their order in execute must match. With no stored restaurant, no
 * request is sent and a null value is reported as success.
 */
package com.brinotro.diandian.task;

import android.content.Context;
import android.util.Pair;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.Restaurant;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

/**
 * Refunds items of a paid bill: a signed POST of https://api.pos-service.example/order/refund like
 * the other order calls, whose reply (an OrderResult) reaches handleResult with task type 1.
 * SerialNo is the screen's request id, so a repeated submit is the same refund.
 */
public final class RefundTask extends DialogAsyncTask {

	public RefundTask(Context context, TaskCallback callback) {
		super(context, callback);
	}

	public final void refund(String requestId, String billId, List<Pair<String, Double>> items, String operator,
			String reason, List<LocalBill.PaymentChannel> payments) {
		progressDialog.setMessage("正在提交数据……");
		taskType = 1;
		execute(requestId, billId, items, operator, reason, payments);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		Result<Object> result = new Result<Object>();
		result.code = taskType;
		DataManager db = ((MyApp) context.getApplicationContext()).dataStore;
		try {
			Restaurant restaurant = db.getRestaurant();
			if (restaurant != null) {
				StringWriter buffer = new StringWriter();
				JsonWriter json = new JsonWriter(buffer);
				json.beginObject();
				json.name("SerialNo").value((String) params[0]);
				json.name("RestaurantID").value(restaurant.id);
				// LocalVersion is the stored last_order_version preference, or 0 when it was never
				// set.
				json.name("LocalVersion").value(db.getIntPref("last_order_version", 0));
				json.name("BizData").beginObject();
				json.name("ID").value((String) params[1]);
				json.name("Operator").value((String) params[3]);
				json.name("RefundCause").value((String) params[4]);
				json.name("Items").beginArray();
				// Each item becomes an object of its id and amount; for example Pair("d1", 2.0) is
				// written as {"id":"d1","amount":2.0}.
				for (Pair<String, Double> item : (List<Pair<String, Double>>) params[2]) {
					json.beginObject().name("id").value(item.first).name("amount").value(item.second).endObject();
				}
				json.endArray();
				json.name("paids");
				// writeList writes the value for the "paids" name opened just above.
				LocalBill.PaymentChannel.writeList(json, (List<LocalBill.PaymentChannel>) params[5]);
				json.endObject();
				json.endObject();
				// flush pushes all written output into the StringWriter before buffer.toString()
				// is read.
				json.flush();

				// The reply goes to a temp file in the cache directory, which finally deletes
				// whether the request and parsing succeed or throw.
				File tempFile = File.createTempFile("order", ".json", context.getCacheDir());
				try {
					// A false return leaves value null, so the callback sees a success with no
					// result.
					if (new ApiClient().downloadSignedFile("https://api.pos-service.example/order/refund",
							restaurant.authPassword, tempFile, buffer.toString())) {
						result.value = db.parseOrderFile(tempFile);
					}
				} finally {
					tempFile.delete();
				}
			}
		} catch (Exception e) {
			result.error = e;
		}
		return result;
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
