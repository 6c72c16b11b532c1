/*
 * Runs the waiter's home screen: a grid of dining tables whose icons switch when a table has open
 * bills, led by four built-in tiles ("序号下单", "叫号", "外卖", "打包") that loadTables always puts first.
 * onCreate makes the activity the data store's change and category listener, subscribes to four
 * push events for the restaurant and starts a timer that pulls orders every minute. Store
 * callbacks rebuild the grid on the UI thread. Tapping a tile or scanning a table QR code opens
 * the unpaid-bills screen, and an OK result from it reloads the grid. onDestroy releases the
 * receiver, timer, push connection, listeners and Bluetooth pool that onCreate set up.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.util.DialogUtils;
import com.brinotro.util.NotificationUtils;
import com.brinotro.util.QrCodeUtils;
import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.LoginActivity;
import com.brinotro.diandian.MenuInstall;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.NotificationListActivity;
import com.brinotro.diandian.PushClient;
import com.brinotro.diandian.R;
import com.brinotro.diandian.SettingsActivity;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.logic.sync.OrderService;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.DiningTable;
import com.brinotro.diandian.entity.Notification;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.bluetooth.BluetoothConnectionPool;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.ui.InnerWebActivity;
import com.brinotro.diandian.ui.kitchen.printing.PrintManager;
import com.brinotro.diandian.zxing.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import io.socket.emitter.Emitter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WaiterMainActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener, DataManager.DataChangeListener, DataManager.CategoryListener,
		PrintManager.PrintCallback, View.OnClickListener {
	/**
	 * Points at the live activity from onCreate until onDestroy, and is null otherwise.
	 */
	public static WaiterMainActivity instance = null;
	private TableGridAdapter tableAdapter;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; onKeyDown only exits
	 * when the next press comes within 2000 ms of it.
	 */
	private long lastBackPressTime=0;
	/**
	 * Assigned in onCreateOptionsMenu; the notification receiver draws a badge onto this item's
	 * icon.
	 */
	private MenuItem notificationMenuItem;
	/**
	 * Assigned in onCreateOptionsMenu; the WEIXIN_ORDER push listener draws a badge onto this
	 * item's icon.
	 */
	private MenuItem weixinMenuItem;
	/**
	 * Banner shown when the push client reports an error or a disconnect, and hidden again when it
	 * connects.
	 */
	private LinearLayout networkFailedLayout;
	private PushClient pushClient;
	/**
	 * onTaskDone shows a toast only when at least 30 seconds have passed since this time.
	 */
	private long lastPopupTime = 0;
	/**
	 * Scheduled in onCreate and cancelled in onDestroy.
	 */
	private Timer refreshTimer = new Timer();
	LocalCacheStore dataStore;

	/**
	 * 显示的餐桌(包括下单桌)
	 */
	private List<Pair<DiningTable, Integer>> tableList;
	private BluetoothConnectionPool bluetoothPool;

	/**
	 * Rebuilds tableList from scratch on every call. Four built-in tiles with null ids come first,
	 * in a fixed order, followed by the store's real tables with their open-bill counts. If there
	 * is no restaurant, the list stays empty and the adapter is not touched.
	 */
	private void loadTables() {
		this.tableList = new ArrayList<Pair<DiningTable, Integer>>();

		Restaurant restaurant = dataStore.getRestaurant();
		if (restaurant != null) {
			// add 下单桌
			String restaurantId = restaurant.id;
			DiningTable diningTable = new DiningTable(null, restaurantId, "序号下单", 0,0, null);
			// The ordering tile's count is the size of the list returned by
			// getOpenBillsExcludingTakeout, not a per-table lookup.
			int diningTableBillCount = dataStore.getOpenBillsExcludingTakeout().size();
			Pair<DiningTable, Integer> tableState = new Pair<DiningTable, Integer>(
					diningTable, diningTableBillCount);
			tableList.add(tableState);

			// add 叫号桌
			diningTable = new DiningTable(null, restaurantId, "叫号", 0, 0,
					null);
			// The call tile always carries a count of 0, so its icon never changes.
			tableState = new Pair<DiningTable, Integer>(diningTable, 0);
			tableList.add(tableState);

				
			// 外卖单
			diningTable = new DiningTable(null, restaurantId, "外卖", 0,0, null);
			// Takeout and packing bills are counted by matching the tile's name as the table name.
			diningTableBillCount = dataStore.getOpenBillsByTable(diningTable.name).size();
			tableState = new Pair<DiningTable, Integer>(
					diningTable, diningTableBillCount);
			tableList.add(tableState);

			// 打包单
			diningTable = new DiningTable(null, restaurantId, "打包", 0,0, null);
			diningTableBillCount = dataStore.getOpenBillsByTable(diningTable.name).size();
			tableState = new Pair<DiningTable, Integer>(
					diningTable, diningTableBillCount);
			tableList.add(tableState);
			
			// Real tables are appended after the built-in tiles, so grid positions 0 to 3 are
			// always the built-in tiles.
			tableList.addAll(dataStore.getTablesWithBillCount());
			
					

			// The adapter reads the tableList field directly, so after the first bind, replacing
			// the list and calling notifyDataSetChanged is enough.
			if (tableAdapter==null) {
				// add listerner
				this.tableAdapter = new TableGridAdapter();
				GridView gvTables = (GridView) findViewById(R.id.gvOrderTable);
				gvTables.setAdapter(tableAdapter);
				gvTables.setOnItemClickListener(this);
			} else {
				tableAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The order of steps matters. instance and dataStore are set first because every later step
	 * reads them. Then come a Bluetooth-enable prompt, listener registration, the first
	 * loadTables, the menu cache warm-up and the receiver. With no stored restaurant the activity
	 * hands over to LoginActivity and finishes; otherwise it connects push and starts the refresh
	 * timer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiter_main);
		WaiterMainActivity.instance=this;
		this.dataStore = ((MyApp)getApplication()).dataStore;
        this.bluetoothPool = BluetoothConnectionPool.getInstance(this);

		PrinterConfig bluetoothPrinterConfig = PrintUtils
				.findPrinterConfig(dataStore, "bluetooth_printer");
		// The prompt is shown only when a "bluetooth_printer" config exists and the adapter is
		// off; its result is not awaited.
		if (bluetoothPrinterConfig != null
				&& !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		}
		this.dataStore.setCategoryListener(this);
		this.dataStore.setDataChangeListener(this);
		
		findViewById(R.id.img_btn_rq_code).setOnClickListener(this);
		// load page
		loadTables();
		// MenuCache.init runs on its own thread, so the grid appears without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MenuCache.init(dataStore);
			}
		}).start();
		
		// The receiver is registered on every path, including the login redirect, which matches
		// the unconditional unregisterReceiver in onDestroy.
		registerReceiver(notificationReceiver, new IntentFilter("com.brinotro.diandian.notification"));

		Restaurant restaurant = dataStore.getRestaurant();
		if (restaurant == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// The activity is registered with the manager only when it stays open; onDestroy
			// removes it.
			AppActivityManager.getInstance().pushActivity(this);

			this.networkFailedLayout = (LinearLayout)findViewById(R.id.layout_network_connect_failed);
			
			pushClient = new PushClient();
			pushClient.connect();
			// When the pushed LastVersion is greater than the stored restaurant's lastVersion,
			// data since that version is downloaded on a new thread into a temp file in the cache
			// dir and imported. For example, with stored version 12, a push of 13 starts a
			// download from version 12, while a push of 12 or less is ignored.
			pushClient.subscribe(restaurant.id, PushClient.PushEventType.RESTAURANT_DATA_CHANGE.name, new Emitter.Listener() {
				
				@Override
				public void call(Object... args) {
					if (args!=null && args.length>0) {
					JSONObject data = (JSONObject)args[0];
					Restaurant restaurant = dataStore.getRestaurant();
					if (restaurant!=null && data!=null && data.has("LastVersion")) {
						try {
							int newVersion = data.getInt("LastVersion");
							if (newVersion > restaurant.lastVersion) {
								
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											ApiClient client = new ApiClient();
											// The restaurant is read again inside the thread, so
											// the download starts from whatever version is stored
											// at that moment.
											Restaurant restaurant = dataStore.getRestaurant();
											File tempFile = File.createTempFile("bg_update", ".dat", getCacheDir());
											int status = client.downloadRestaurantData(restaurant.id, restaurant.lastVersion, tempFile);
											// Only a 200 response leads to importing and deleting
											// the file.
											if (status == 200) {
												
												dataStore.importData(tempFile);
												tempFile.delete();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					}
				}
			});
	    	// The pushed LastOrderVersion is compared with the "last_order_version" pref, which
	    	// defaults to 0, so any positive version is newer when the pref is unset. A newer
	    	// version runs OrderService.updateOrders on a new thread, the same work the refresh
	    	// timer does.
	    	pushClient.subscribe(restaurant.id, PushClient.PushEventType.ORDER_CHANGE.name, new Emitter.Listener() {
				
				@Override
				public void call(Object... args) {
					if (args!=null && args.length>0) {
					JSONObject data = (JSONObject)args[0];
					if (data==null ||!data.has("LastOrderVersion")) {
						return;
					}
					int lastOrderVersion = dataStore.getIntPref("last_order_version", 0);
					try {
						int newOrderVersion = data.getInt("LastOrderVersion");
						if (newOrderVersion > lastOrderVersion) {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									OrderService service = new OrderService(dataStore);
									try {
										service.updateOrders();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}
				}
			});
	    	// Copies Type, TableName, ItemName and Message into a broadcast with the action that
	    	// notificationReceiver listens for. A missing key throws and the event is dropped.
	    	pushClient.subscribe(restaurant.id, PushClient.PushEventType.CLIENT_CUSTOM.name, new Emitter.Listener() {
				
				@Override
				public void call(Object... args) {
					if (args!=null && args.length>0) {
					JSONObject data = (JSONObject)args[0];
					try {
						int type = data.getInt("Type");
						String tableName = data.getString("TableName");
						String itemName = data.getString("ItemName");
						String message = data.getString("Message");
	
						Intent msgIntent = new Intent("com.brinotro.diandian.notification");
						msgIntent.putExtra("Type", type);
						msgIntent.putExtra("TableName", tableName);
						msgIntent.putExtra("ItemName", itemName);
						msgIntent.putExtra("Message", message);
						sendBroadcast(msgIntent);
					} catch (Exception ex) {
						//nothing to do
						return;
					}
					}
				}
			});
	    	// Ignored while ClientOrderListFragment.isReloadRequested() is true. Otherwise it
	    	// badges the client-order menu item on the UI thread. It posts a system notification
	    	// only when both title and content are present, and opens
	    	// WaiterOrderNotificationActivity whenever the payload is not null.
	    	pushClient.subscribe(restaurant.id, PushClient.PushEventType.WEIXIN_ORDER.name, new Emitter.Listener() {
				
				@Override
				public void call(Object... args) {
					if (args!=null && args.length>0 && !ClientOrderListFragment.isReloadRequested()) {
						
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Resources res = getResources();
							    Bitmap src = ((BitmapDrawable)res.getDrawable(R.drawable.weixin)).getBitmap();
							    // The icon is drawn into a fresh ARGB_8888 bitmap because a Canvas
							    // needs a mutable bitmap to draw on.
							    Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
							    
							    Canvas canvas = new Canvas(b);
							    Paint paint = new Paint();
							    paint.setDither(true);
							    paint.setFilterBitmap(true);
							    canvas.drawBitmap(src, 0, 0, paint);
							    paint.setColor(Color.rgb(0, 163, 232));
							    // The badge is a blue circle in the top-right corner whose
							    // diameter is one third of the shorter edge. A 96x72 icon gets a
							    // 24 px circle spanning x 72 to 96 and y 0 to 24.
							    int circleRadius = Math.min(src.getWidth(), src.getHeight())/3;
							    canvas.drawOval(new RectF(src.getWidth()-circleRadius,0,src.getWidth(),circleRadius), paint);
								weixinMenuItem.setIcon(new BitmapDrawable(res, b));
							}
						});
						
						JSONObject data = (JSONObject)args[0];
						if (data!=null) {
							if (data.has("title") && data.has("content")) {
							try {
								String title = data.getString("title");
								String content = data.getString("content");
    							
    							
								Intent intent = new Intent(WaiterMainActivity.this, WeiXinClientOrdersActivity.class);
								NotificationUtils.showNotification(WaiterMainActivity.this, title, content, intent);
    						} catch(JSONException ex) {
    							ex.printStackTrace();
    						}
							}
							// popup a message to notify
							Intent intent = new Intent(WaiterMainActivity.this, WaiterOrderNotificationActivity.class);
							startActivity(intent);
						}
					}
				}
			});
	    	// Both error and disconnect show the network-failed banner, and connect hides it. Each
	    	// change is posted to the UI thread because the callbacks arrive from the push client.
	    	pushClient.listener = new PushClient.PushListener() {
				
				@Override
				public void onError() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							networkFailedLayout.setVisibility(View.VISIBLE);
						}
					});
				}
				
				@Override
				public void onDisconnected() {

					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							networkFailedLayout.setVisibility(View.VISIBLE);
						}
					});
					
				}
				
				@Override
				public void onConnected() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							networkFailedLayout.setVisibility(View.GONE);
						}
					});
				}
			};
			// The first run is after 2 seconds, then every 60 seconds. Each tick starts its own
			// thread, so a slow updateOrders does not hold the Timer's single thread.
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							OrderService orderService = new OrderService(dataStore);
							try {
								orderService.updateOrders();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}, 2000, 60 * 1000);
		}
	}

	/**
	 * Does nothing when the food-completed setting is off or the Message extra is null. Otherwise
	 * it stores a Notification titled "通知" with a yyyy-MM-dd HH:mm:ss timestamp in MyApp. It then
	 * picks the title and target from Type, which defaults to 0: type 2 opens the unpaid bills of
	 * the table named in TableName, types 0, 1 and 3 open NotificationListActivity, and any other
	 * type leaves the intent null.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver(){
		@Override  
		public void onReceive(Context context, Intent intent) {
			SettingsStore settingStore = new SettingsStore(WaiterMainActivity.this);
			if (! settingStore.isFoodCompletedNotify()) {
				return;
			}
			
			int type = intent.getIntExtra("Type", 0);
			String title = "通知";
			String message = intent.getStringExtra("Message");
			if (message == null) {
				return;
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA); 
			Notification notification = new Notification("通知", message, simpleDateFormat.format(new Date()));
			((MyApp)getApplication()).addNotification(notification);

			Intent notificationIntent = null;
			switch(type) {
			case 0:
				title = "制作完成";
				notificationIntent = new Intent(WaiterMainActivity.this, NotificationListActivity.class);
				break;
			case 1:
				title = "缺货";
				notificationIntent = new Intent(WaiterMainActivity.this, NotificationListActivity.class);
				break;
			case 2:
				title = "结账";
				notificationIntent = new Intent(WaiterMainActivity.this, WaiterUnpaidBillsActivity.class);
				String tableName = intent.getStringExtra("TableName");
				DiningTable table = dataStore.getTable(tableName);
				notificationIntent.putExtra("Dinningtable", table);
				break;
			case 3:
				title = "呼叫服务";
				notificationIntent = new Intent(WaiterMainActivity.this, NotificationListActivity.class);
				break;
			}			
			// send system notification
			NotificationUtils.showNotification(WaiterMainActivity.this, title, message, notificationIntent);
			
			// notify indicator
			if (!NotificationListActivity.isActive()) {
				// The notification menu item is badged only while NotificationListActivity is not
				// active, using the same corner-circle drawing as the client-order badge.
				Resources res = getResources();
			    Bitmap src = ((BitmapDrawable)res.getDrawable(android.R.drawable.ic_popup_reminder)).getBitmap();
			    Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			    
			    Canvas canvas = new Canvas(b);
			    Paint paint = new Paint();
			    paint.setDither(true);
			    paint.setFilterBitmap(true);
			    canvas.drawBitmap(src, 0, 0, paint);
			    
			    paint.setColor(Color.rgb(0, 163, 232));
			    int circleRadius = Math.min(src.getWidth(), src.getHeight())/3;
			    canvas.drawOval(new RectF(src.getWidth()-circleRadius,0,src.getWidth(),circleRadius), paint);
				notificationMenuItem.setIcon(new BitmapDrawable(res, b));
			}
		}  
	};
	
	/**
	 * Returns true only when a restaurant exists and its level is set and positive. A null or zero
	 * level shows the no-authorization alert and returns false.
	 */
	private boolean checkAuthorized() {
		Restaurant restaurant = dataStore.getRestaurant();
		if (restaurant == null || restaurant.level==null || restaurant.level <=0) {

			AlertDialog alertDialog = DialogUtils.showAlert(WaiterMainActivity.this, android.R.string.dialog_alert_title,
					R.string.warning_no_authorize_level, null);
			alertDialog.show();
			return false;
		}
		return true;
	}
	
	/**
	 * "序号下单" must pass authorization and then opens the unpaid-bills screen like an ordinary
	 * table. "叫号" opens the call screen when authorized and never reaches the bills screen.
	 * Request code 0 lets onActivityResult reload the grid on RESULT_OK.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Pair<DiningTable, Integer> tableState = tableList.get(position);
		if (tableState==null) {
			return;
		}
		if ("序号下单".equals(tableState.first.name)) {
			if (! checkAuthorized()) {
				return;
			}
		} else if ("叫号".equals(tableState.first.name)) {
			if (checkAuthorized()) {
				Intent intent = new Intent(this, WaiterJiaoHaoActivity.class);
				startActivity(intent);
			}
			return;
		}
		Intent intent = new Intent(this, WaiterUnpaidBillsActivity.class);
		intent.putExtra("Dinningtable", tableState.first);
		startActivityForResult(intent, 0);
	}

	/**
	 * 餐桌状态发生变化
	 */
	@Override
	public void onDataChanged() {
		// The reload is posted to the UI thread because loadTables touches the grid and adapter,
		// while this class runs store updates on background threads.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadTables();
			}
		});
	}

	/**
	 * Shows a printer result toast at most once every 30 seconds. With lastPopupTime at 0 the
	 * first call always shows; a call 10 s after a shown toast is dropped. resId is a format
	 * string that receives the printer name. No toast is shown once the activity is finishing.
	 */
	@Override
	public void onTaskDone(final PrinterConfig printer, final int resId) {

		// 限制频率：30秒弹出一次
		if (lastPopupTime + 30000 <= System.currentTimeMillis()) {
			lastPopupTime = System.currentTimeMillis();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						String text = getResources().getString(resId,
								printer.name);
						ToastUtil.showLong(WaiterMainActivity.this, text);
					}
				}
			});
		}
	}

	/**
	 * Only per-task results are reported; the end of a batch is ignored.
	 */
	@Override
	public void onBatchComplete(boolean anyTaskSucceed) {
	}

	/**
	 * Reads the outer tableList on every call instead of keeping its own copy, so it always
	 * reflects the latest loadTables.
	 */
	private final class TableGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public TableGridAdapter() {
			this.inflater = LayoutInflater.from(WaiterMainActivity.this);
		}

		@Override
		public int getCount() {
			return tableList.size();
		}

		@Override
		public Object getItem(int location) {
			return tableList.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private final class ViewHolder {
			ImageView icon;
			TextView label;
		}

		/**
		 * Reuses convertView through a ViewHolder tag. The icon is chosen by tile name: each
		 * built-in name has its own pair of icons, and any other name gets the table icons. The
		 * second icon of each pair is used when the bill count is non-zero, and "叫号" always uses
		 * one fixed icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Pair<DiningTable, Integer> tableState = tableList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.waiter_operation_gv_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				holder.label = (TextView) convertView
						.findViewById(R.id.ItemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String tableName = tableState.first.name;
			holder.label.setText(tableName);
			int billCount = tableState.second;
			if ("打包".equals(tableName)) {
				if (billCount == 0) {
					holder.icon.setImageResource(R.drawable.ic_packing);
				} else {
					holder.icon.setImageResource(R.drawable.ic_packing2);
				}
			} else if ("序号下单".equals(tableName)) {
				if (billCount == 0) {
					holder.icon.setImageResource(R.drawable.lsh_icon);
				} else {
					holder.icon.setImageResource(R.drawable.lsh_icon2);
				}
			} else if ("叫号".equals(tableName)) {
				holder.icon.setImageResource(R.drawable.call_icon);
			} else if ("外卖".equals(tableName)) {
				if (billCount == 0) {
					holder.icon.setImageResource(R.drawable.ic_takeout);
				} else {
					holder.icon.setImageResource(R.drawable.ic_takeout2);
				}
			} else {
				if (billCount == 0) {
					holder.icon.setImageResource(R.drawable.order_table);
				} else {
					holder.icon.setImageResource(R.drawable.order_table2);
				}
			}
			return convertView;
		}
	}

	/**
	 * Request 0 comes from the unpaid-bills screen and reloads the grid only on RESULT_OK. Request
	 * 1001 comes from the QR scanner: the result is passed through fixEncoding and matched against
	 * each tile's qrCode, and the first match opens that table's bills. A null result shows a
	 * decode-failure toast, no match shows a not-found toast, and null data is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if ((RESULT_OK == resultCode)) {
				loadTables();
			}
			break;
		case 1001:
			if (data!=null) {
				String contents = data.getStringExtra("result");
				contents = QrCodeUtils.fixEncoding(contents);
				if (contents!=null) {
					boolean found = false;
					if (this.tableList!=null && this.tableList.size() > 0) {
						for(Pair<DiningTable, Integer> tableState : tableList) {
				        	DiningTable t = tableState.first;
				        	// Because equals is called on contents, a tile whose qrCode is null
				        	// simply does not match.
				        	if (contents.equals(t.qrCode)) {
				        		found = true;
				        		
								Intent intent = new Intent(this, WaiterUnpaidBillsActivity.class);
								intent.putExtra("Dinningtable", t);
								startActivityForResult(intent, 0);
			        			break;
				        	}
				        }
					}
					if (!found) {
						ToastUtil.show(this, "没找到对应的餐桌");
					}
				}//end if contents!=null
			
				else{
					ToastUtil.show(WaiterMainActivity.this, "解析二维码失败");
						
				}
			}
		}
	}

	/**
	 * pushClient is null-checked because the login-redirect path never creates it. Cancelling the
	 * timer stops future ticks, but order-update threads that have already started keep running.
	 */
	@Override
	protected void onDestroy() {
		WaiterMainActivity.instance=null;
		AppActivityManager.getInstance().removeActivity(this);
		unregisterReceiver(notificationReceiver);
		
		refreshTimer.cancel();
		
		if (pushClient != null) {
			pushClient.disconnect();
		}
		
		this.dataStore.setCategoryListener(null);
		this.dataStore.setDataChangeListener(null);
		
		if (bluetoothPool != null) {
            bluetoothPool.shutdown();
		}
		
		super.onDestroy();
	}

	/**
	 * Item ids are 7 for client orders, 3 for notifications, 1 for the More submenu, 2 for
	 * settings, 5 for the manual, 4 for contact and 8 for share. Id 6, paid-bill history, is added
	 * only when the UserType pref equals 3. The client-order and notification items are kept in
	 * fields so badges can be drawn on them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		weixinMenuItem = menu.add(0, 7, 0, R.string.client_order);
		weixinMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		weixinMenuItem.setIcon(R.drawable.weixin);
		
		notificationMenuItem = menu.add(0, 3, 0, R.string.tab_notification);
		notificationMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		notificationMenuItem.setIcon(android.R.drawable.ic_popup_reminder);
		
		SubMenu moreMenu = menu.addSubMenu(0, 1, 0, R.string.tab_more);
		moreMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		moreMenu.setIcon(R.drawable.ic_more);
		moreMenu.add(0, 2, 0, R.string.title_activity_configure);
		
		int userType = dataStore.getIntPref("UserType", -1);
		if (3 == userType) {
			moreMenu.add(0, 6, 0, R.string.title_activity_history_paid_bills);
		}
		
		// The string resource id doubles as the item id and matches the first case in
		// onOptionsItemSelected; resource ids are large values, so it does not collide with the
		// small ids 1 to 8.
		moreMenu.add(0, R.string.title_activity_menu_install, 0, R.string.title_activity_menu_install);
		moreMenu.add(0, 5, 0, R.string.title_activity_user_manual);
		moreMenu.add(0, 4, 0, R.string.title_activity_contact_us);
		moreMenu.add(0, 8, 0, R.string.menu_item_share);
		
		return true;
	}

	/**
	 * Items 3 and 7 reset their badge icons before opening their screens. The result of super is
	 * returned for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.string.title_activity_menu_install:
			Intent i = new Intent(this, MenuInstall.class);
			startActivity(i);
			break;
		case 2:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case 3:
			// clear the indicator
			notificationMenuItem.setIcon(android.R.drawable.ic_popup_reminder);
			item.setIcon(android.R.drawable.ic_popup_reminder);
			startActivity(new Intent(this, NotificationListActivity.class));
			break;
		case 4:
			Intent intent = new Intent(this, InnerWebActivity.class);
			intent.putExtra("url", "https://api.vendor.example/contactUs");
			intent.putExtra("title", getResources().getString(R.string.title_activity_contact_us));
			startActivity(intent);
			break;
		case 5:
			Uri uri = Uri.parse("http://www.vendor.example/usermanual.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		case 6:
			startActivity(new Intent(this, PaidBillListActivity.class));
			break;
		case 7:
			// clear indicator
			item.setIcon(R.drawable.weixin);
			startActivity(new Intent(this, WeiXinClientOrdersActivity.class));
			break;
		case 8:
			((MyApp)getApplication()).share();
			break;
		
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Exiting takes two back presses within 2 s. Presses at 0 ms and 1500 ms finish the activity
	 * and reset MyApp's P2P service; presses at 0 ms and 2500 ms only show the toast again.
	 * Because lastBackPressTime starts at 0, the first press always shows the toast.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (System.currentTimeMillis()-this.lastBackPressTime>2000) {
        		ToastUtil.show(this, "再按一次退出程序");
        		this.lastBackPressTime = System.currentTimeMillis();
        	} else {
        		finish();
        		MyApp.resetP2PService();
        	}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Matches the page-end and pause calls in onPause.
		MobclickAgent.onPageStart("WaiterMainActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WaiterMainActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * The QR button starts CaptureActivity with request code 1001, which onActivityResult handles.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_btn_rq_code:
				Intent intent = new Intent(this, CaptureActivity.class);
				this.startActivityForResult(intent, 1001);
				break;
		}
	}

	/**
	 * Reloads the grid on the UI thread, the same way onDataChanged does.
	 */
	@Override
	public void onCategoryChanged() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadTables();
			}
		});
		
	}
}
