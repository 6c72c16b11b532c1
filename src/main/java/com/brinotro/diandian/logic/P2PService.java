/*
 * Runs as an Android service that keeps the restaurant's data up to date, forwards
 * ordering-terminal notices to the server, and tracks incoming phone calls. onCreate registers a
 * connectivity receiver and a call-state listener and starts a thread that calls checkUpdate every
 * five minutes; onDestroy undoes both registrations. Clients reach the service through the binder,
 * which reads running, callLog and inCall and sends notices on a new thread. Those fields are
 * written by system callbacks and worker threads and read from binder calls.
 */
package com.brinotro.diandian.logic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.logic.sync.OrderService;
import com.brinotro.util.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 点点应用程序的云服务实现
 */
public class P2PService extends Service {

	/**
	 * 返回类型为IBinder的方法onBind用于返回在客户端绑定Service后，传递给应用组件的接口
	 */	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("P2PService", "onBind");
		// The stub's asBinder returns the stub itself, so clients get the object that implements
		// every binder method below.
		return binder.asBinder();
	}

	/**
	 * onCreate方法在Service第一次被创建时调用。
	 * 需要做一次性建立初始化的工作应该在这里实现；
	 * 如果Service已经被运行，这个方法不会被调用
	 */
	@Override
	public void onCreate() {
		Log.d("P2PService", "onCreate");
		super.onCreate();
		// Records the starting connection type, or -1 when there is none.
		networkType = getNetworkType(this);
		
		// 获取DataManager对象
		MyApp app = (MyApp)getApplication();
		dataStore = app.dataStore;
		
		// 创建并添加网络状态变化监听器
		IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Must be matched by the unregisterReceiver call in onDestroy.
		registerReceiver(connectivityReceiver, connectivityFilter);
		
		// 创建并添加电话状态监听器
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Undone in onDestroy by listening again with LISTEN_NONE.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// 周期更新
		new Thread(new Runnable() {
			public void run() {
				// checkUpdate runs once before running is tested. running becomes true only in
				// onStartCommand, so a service that is only bound stops looping after its first
				// update and sleep.
				do {
					checkUpdate();
					try {
						// 5 × 60 × 1000 = 300000 ms between update checks.
						Thread.sleep(5 * 60 * 1000);
					} catch (InterruptedException ex) {
						// 忽略
					}
				} while (running);
			}
		}).start();
	}
	
	/**
	 * 在应用组件准备调用startService时，Service就会执行该方法
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("P2PService", String.format("onStartCommand(%s, %d, %d)", 
				intent != null ? intent.getStringExtra("TEST") : null, flags, startId));
		running = true;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * onDestroy方法在Service被销毁前调用。
	 * 需要在这个方法中完成一些必要的清理工作，例如将线程中断等
	 */
	@Override
	public void onDestroy() {
		Log.d("P2PService", "onDestroy");
		// The update thread sees this only at its next loop test, which can be up to five minutes
		// later.
		running = false;
		unregisterReceiver(connectivityReceiver);
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * 检查数据更新
	 */
	public boolean checkUpdate() {
		// Returns true only when a restaurant is stored, the download answers 200 and importData
		// reports success; any exception ends in false.
		boolean updated = false;
		Restaurant r = dataStore.getRestaurant();
		if (r != null) {
			ApiClient downloader = new ApiClient();
			try {
				// Each check uses a new uniquely named temporary file in the app's cache
				// directory.
				File updateFile = File.createTempFile("bg_update", ".dat", this.getCacheDir());
				int statusCode = downloader.downloadRestaurantData(
					r.id, r.lastVersion, updateFile);
				if (statusCode == HttpStatus.SC_OK) {
					updated = dataStore.importData(updateFile);
					updateFile.delete();
				}
			} catch (Exception ex) {
				// 忽略
			}
		}
		return updated;
	}
	
	/**
	 * 获取网络连接类型
	 * @param context 上下文
	 * @return 网络连接类型，参照{@link ConnectivityManager}，无网络连接时返回-1
	 */
	public static int getNetworkType(Context context) {
		// Returns a ConnectivityManager type constant, or -1 when the manager or the active
		// network is missing.
		ConnectivityManager connectivityManager =
			(ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.getType();
			}
		}
		return -1;
	}

	// 是否正在运行
	private boolean running = false;
	
	// 当前App的数据管理对象引用
	private DataManager dataStore;
	
	// 当前网络连接类型
	private int networkType = -1;
	
	/**
	 * binder
	 */
	private P2PServiceInterface.Stub binder = new P2PServiceInterface.Stub() {
		
		/**
		 * @see P2PServiceInterface#isRunning()
		 */
		@Override
		public final boolean isRunning() {
			return running;
		}
		
		/**
		 * 接收点餐终端通知，向服务器转发
		 * @param type 通知类型
		 * @param tableName 桌台名称
		 * @param itemName 项目名称
		 * @param message 转发的信息
		 * @return 是否已开始转发
		 * @see P2PServiceInterface#pushMessage(byte, String, String, String)
		 */
		@Override
		public final boolean pushMessage(byte type, String tableName,
				String itemName, String message) {
			// Null strings are sent as "" so the JSON always has all four keys.
			JSONObject notice = new JSONObject();
			try {
				notice.put("Type", type);
				notice.put("TableName", tableName == null ? "" : tableName);
				notice.put("ItemName", itemName == null ? "" : itemName);
				notice.put("Message", message == null ? "" : message);
			} catch (Exception ex) {
				// False only when building the JSON fails; otherwise the send is started and true
				// is returned whatever the network result.
				return false;
			}
			final String text = notice.toString();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The restaurant is looked up on the worker thread; if none is stored, the
					// notice is dropped.
					Restaurant r = dataStore.getRestaurant();
					if (r != null) {
						ApiClient client = new ApiClient();
						try {
							String restaurantID = r.id;
							String authPassword = r.authPassword;
							JSONObject data = new JSONObject();
							data.put("RestaurantID", restaurantID);
							data.put("Message", text);
							String dataText = data.toString();
							// 用餐厅的认证密码对数据签名
							String sign = Md5Utils.sign(new String[]{dataText, authPassword});
							// The server receives two form fields, the JSON text as Data and its
							// signature as Sign.
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("Data", dataText));
							params.add(new BasicNameValuePair("Sign", sign));
							// Any exception thrown while building, signing or posting is
							// swallowed, so the binder caller never learns the outcome.
							ApiClient.checkStatusCode(client.postForm(
								"https://api.ordering.example/order/pushMessage", params)
								.getStatusLine().getStatusCode());
						} catch (Exception ex) {
							// 忽略
						}
					}
				}
			}).start();
			
			return true;
		}
		
		/**
		 * @see P2PServiceInterface#getCallLog()
		 */
		@Override
		public final List<CallRecord> getCallLog() {
			// Returns the service's own list. The phone listener locks it while changing it, but
			// this read takes no lock.
			return callLog;
		}
		
		/**
		 * @see P2PServiceInterface#isInCall()
		 */
		@Override
		public final boolean isInCall() {
			return inCall;
		}
		
	};
	
	/**
	 * 网络状态监听器
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		/**
		 * 接收网络变化事件的回调函数
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				networkType = getNetworkType(context);
				// On each change that leaves a connection, a thread runs checkUpdate, then
				// updateOrders, then deleteOldBills. A failure in updateOrders is printed and old
				// bills are still deleted.
				if (networkType != -1) {
					new Thread(new Runnable() {
						public void run() {
							// 更新数据
							checkUpdate();
							
							// 同步账单数据
							OrderService orderService = new OrderService(dataStore);
							try {
								orderService.updateOrders();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							// 删除旧账单
							dataStore.deleteOldBills();
						}
					}).start();
				}
			}
		}
	};
	
	// 电话监听状态
	private boolean inCall = false;
	
	/**
	 * 电话来电监听器
	 */
	private PhoneStateListener phoneListener = new PhoneStateListener() {
		/**
		 * 接收电话状态变化事件的回调函数
		 */
		@Override
		public final void onCallStateChanged(int state, String phoneNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // 挂机
				// inCall is true only while off hook, so a ringing call that is never answered
				// leaves it false.
				inCall = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING: // 响铃
				// Newest call first, capped at five. With five entries, a sixth ring inserts at
				// index 0, making six, and then removes index 5, the oldest.
				synchronized(callLog) {
					callLog.add(0, new CallRecord(phoneNumber, System.currentTimeMillis()));
					if (callLog.size() > 5)
						callLog.remove(callLog.size() - 1);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机
				inCall = true;
				break;
			}
		}
	};
	
	// 来电呼叫列表
	private final ArrayList<CallRecord> callLog = new ArrayList<CallRecord>();
	
}
