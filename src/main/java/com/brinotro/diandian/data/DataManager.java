/*
 * Wraps one SQLite database (opened through DatabaseHelper) and the "device_info"
 * SharedPreferences behind query and update methods for bills, menu items, categories, dining
 * tables, devices, photos and misc records. Most reads open a readable database, run a
 * parameterised rawQuery, map each row through the entity's fromCursor and close the cursor in a
 * finally block. Order files go through parseOrderFile, which streams the JSON, hands each bill to
 * the OrderSyncListener and stores it with saveBill, which then fires the DataChangeListener.
 * Imports run in one transaction through DataImporter and then notify the per-kind listeners,
 * based on the counts it reports. The LAST_ORDER_VERSION preference is written by parseOrderFile
 * and reset to 0 by clearAllData.
 */
package com.brinotro.diandian.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.DiningTable;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.Photo;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.entity.TableOrder;
import com.brinotro.diandian.printing.LocalMisc;
import com.brinotro.diandian.model.Printer;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.util.DeviceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class abstracts all data access in the application. It is backed by a sqlite database.
 * Method named "setXXXListener" will set a listener which is invoked when data changed.
 */
public class DataManager {
	/**
	 * The context is kept for three uses: the database helper, the preferences file and the cache
	 * directory used by saveToCache.
	 */
	public DataManager(Context context){
		dbHelper = new DatabaseHelper(context);
		this.context = context;
	}
	
	// Mapping keys for system info
	public static final String DEVICEID = "DeviceID";

	/**
	 * Preference key for the order version reported by the last parsed order file. parseOrderFile
	 * stores it only when the file carries one, and clearAllData resets it to 0.
	 */
	private static final String LAST_ORDER_VERSION = "last_order_version";
	
	/**
	 * Every readable and writable database handle in this class comes from this helper.
	 */
	final DatabaseHelper dbHelper;
	public final Context context;
	
	/**
	 * Called by saveBill after each successful row replace, including each bill stored by
	 * parseOrderFile.
	 */
	private DataChangeListener dataChangeListener;

	/**
	 * Listener which is invoked when a bill is saved.
	 *
	 */
    public static interface DataChangeListener{
    	public void onDataChanged();
    }
    /**
     * Listener which is invoked when category is modified.
     *
     */
    public static interface CategoryListener{
    	public void onCategoryChanged();
    }
    /**
     * Listener which is invoked when dinning table is modified.
     *
     */
    public static interface TableChangeListener {
    	public void onTableChanged(DataManager dm);
    }
    /**
     * Listener which is invoked when imported data changed the restaurant's data.
     *
     */
    public static interface RestaurantChangeListener{
    	public void onRestaurantChanged(DataManager dm);
    }
    /**
     * Listener which is invoked when related device is updated.
     *
     */
    public static interface DeviceChangeListener{
    	public void onDeviceChanged(DataManager dm);
    }
    /**
     * This interface is notified of each order read from a json order file.
     *
     */
    public static interface OrderSyncListener{
		/**
		 * Runs before the bill is stored. An IOException thrown here skips saveBill for that bill
		 * and ends parseOrderFile, so later orders are neither read nor saved.
		 */
		public void onOrder(DataManager dm, long serverTime, final LocalBill bill) throws IOException;
		/**
		 * Runs after saveBill for each order, whether or not the save succeeded.
		 */
		public void onDone();
	}
    /**
     * Listener for order change
     *
     */
    public static interface BillListener{
    	public void onBillChanged();
    }
    private CategoryListener categoryListener;
    private BillListener billListener;
    private OrderSyncListener orderSyncListener;
	/**
	 * Public and assigned directly, unlike the listeners with setters. importData notifies it when
	 * the import reported devices.
	 */
	public DeviceChangeListener deviceListener;
	/**
	 * Each setter returns the listener it replaces, so a caller can restore it later. Passing null
	 * turns that notification off.
	 */
	public final DataChangeListener setDataChangeListener(DataChangeListener listener){
		DataChangeListener prev = dataChangeListener;
		dataChangeListener = listener;
		return prev;
	}
	public final CategoryListener setCategoryListener(CategoryListener listener){
		CategoryListener prev = categoryListener;
		categoryListener = listener;
		return prev;
	}
	public final BillListener setBillListener(BillListener listener){
		BillListener prev = billListener;
		billListener = listener;
		return prev;
	}
	public final OrderSyncListener setOrderSyncListener(OrderSyncListener listener){
		OrderSyncListener prev = orderSyncListener;
		orderSyncListener = listener;
		return prev;
	}

	/**
	 * replace inserts the row, or overwrites an existing row with the same key, so saving a bill
	 * again with State changed from 0 to 1 moves it from the open queries to the closed ones.
	 * replace reports failure as -1, and the listener fires only on success.
	 */
	private synchronized boolean saveBill(LocalBill bill){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ID", bill.id);
        values.put("RestaurantID", bill.restaurantId);
        values.put("TableName", bill.tableName);
        values.put("Data", bill.data);
        values.put("Remark", bill.remark);
        // Stored as epoch milliseconds. loadBillsBetween and deleteOldBills compare CreateTime
        // against values in the same unit, so createTime must not be null here.
        values.put("CreateTime", bill.createTime.getTime());
        values.put("State", bill.state);
        values.put("Version", bill.version);
        values.put("Type", bill.type);
        
		boolean result = db.replace("LocalBill", null, values) != -1;
		if(result && dataChangeListener != null) {
			dataChangeListener.onDataChanged();
		}
		return result;
	}
	
	/**
	 * Reads the whole file into memory in 4 KB chunks. The stream is closed in finally, even when
	 * a read throws.
	 */
	static byte[] readFileBytes(File file) throws IOException{
		FileInputStream in = new FileInputStream(file);
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// read returns -1 at end of stream, which ends the loop. A 10000-byte file takes reads
			// of 4096, 4096 and 1808 bytes.
			while((count = in.read(buffer)) > 0){
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}finally{
			in.close();
		}
	}
	
	/**
	 * A missing key gives null, and Integer.valueOf(null) throws, as does non-numeric text. Both
	 * cases fall back to defaultValue, so a stored "12" returns 12 while "abc" returns the
	 * default.
	 */
	public final int getIntPref(String key, int defaultValue){
		try{
			defaultValue = Integer.valueOf(getDevicePref(key));
		}catch(Exception ex){
		}
		return defaultValue;
	}
	/**
	 * The file is named by id inside the app cache directory. If that file already exists, it is
	 * returned as is and data is not written, so a second call with the same id and different
	 * bytes keeps the first contents. Returns null only when opening or writing the file throws.
	 */
	public final File saveToCache(byte[] data, String id) {
		File dir = context.getCacheDir();
		dir.mkdirs();
		File file = new File(dir, id);
		if(!file.exists()){
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				out.write(data);
			} catch (IOException e) {
				return null;
			}finally{
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return file;
	}
	/**
	 * Get saved value of a setting.
	 */
	public final String getDevicePref(String key){
		// Mode 0 is the private mode. savePref and getOrCreateDeviceId use the same "device_info"
		// file, so all settings share one namespace.
		SharedPreferences pref = context.getSharedPreferences("device_info", 0);
		return pref.getString(key, null);
	}
	
	/**
	 * Retrieve misc records of the given type.
	 */
	public final List<SyncRecord> loadMiscByType(int type){
		List<SyncRecord> result = new ArrayList<SyncRecord>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM Misc WHERE Type = ?", new String[]{Integer.toString(type)});
			while(c.moveToNext()){
				result.add(SyncRecord.fromCursor(c));
			}
		}finally{
			if(c != null)
				c.close();
		}
		
		return result;
	}
	
	/**
	 * Retrieve local misc records, optionally filtered by type and referer.
	 */
	public final List<LocalMisc> loadLocalMisc(Integer type, String referer){
		List<LocalMisc> result = new ArrayList<LocalMisc>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM LocalMisc WHERE 1=1";
		// The array is sized to the number of non-null filters, and referer always takes the last
		// slot. With both filters, type is args[0] and referer is args[1]. With only referer, the
		// array has length 1 and referer goes in args[0].
		String[] args = new String[(type != null ? 1 : 0) + (referer != null ? 1 : 0)];
		if(type != null){
			sql += " AND Type = ?";
			args[0] = type.toString();
		}
		if(referer != null){
			sql += " AND Referer = ?";
			args[args.length - 1] = referer;
		}
		
		Cursor c = null;
		try{
			c = db.rawQuery(sql, args);
			while(c.moveToNext()){
				// Column indexes are looked up by name on each row. Each column is checked with
				// isNull, so SQL NULLs reach LocalMisc as Java null rather than 0 or an empty
				// string.
				int indexID = c.getColumnIndex("ID");
				int indexDataJson = c.getColumnIndex("DataJson");
				int indexType = c.getColumnIndex("Type");
				int indexVersion = c.getColumnIndex("Version");
				int indexRestaurantID = c.getColumnIndex("RestaurantID");
				int indexDeviceID = c.getColumnIndex("DeviceID");
				int indexReferer = c.getColumnIndex("Referer");
				String id = c.isNull(indexID) ? null : c.getString(indexID);
				String dataJson = c.isNull(indexDataJson) ? null : c.getString(indexDataJson);
				// Boxed Integer, so that a NULL Type or Version stays null instead of becoming 0.
				Integer rowType = c.isNull(indexType) ? null : c.getInt(indexType);
				Integer version = c.isNull(indexVersion) ? null : c.getInt(indexVersion);
				String restaurantId = c.isNull(indexRestaurantID) ? null : c.getString(indexRestaurantID);
				String deviceId = c.isNull(indexDeviceID) ? null : c.getString(indexDeviceID);
				String rowReferer = c.isNull(indexReferer) ? null : c.getString(indexReferer);
				result.add(new LocalMisc(id, dataJson, rowType, version, restaurantId, deviceId, rowReferer));
			}
		}finally{
			if(c != null)
				c.close();
		}
		
		return result;
	}
	
	/**
	 * Retrieve closed orders during specified time range.
	 * @param date2 If one of date1 and date2 is null, only the given date will be used for filter.
	 */
	public final List<TableOrder> loadBillsBetween(Date date1, Date date2){
		// Returns closed bills (State = 1), newest first. Both bounds are inclusive and compared
		// in epoch milliseconds. With both dates null, args stays null and every closed bill is
		// returned.
		List<TableOrder> result = new ArrayList<TableOrder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "SELECT * FROM LocalBill WHERE State = 1";
		int count = (date1 != null ? 1 : 0) + (date2 != null ? 1 : 0);
		String[] args = null;
		if(count > 0){
			args = new String[count];
			int i = 0;
			if(date1 != null){
				args[i++] = Long.toString(date1.getTime());
				sql += " AND CreateTime >= ?";
			}
			if(date2 != null){
				args[i++] = Long.toString(date2.getTime());
				sql += " AND CreateTime <= ?";
			}
		}
		
		sql += " ORDER BY CreateTime DESC";
		
		Cursor c = null;
		try{
			c = db.rawQuery(sql, args);
			while(c.moveToNext()){
				result.add(TableOrder.fromCursor(c));
			}
		}finally{
			if(c != null)
				c.close();
		}
		
		return result;
	}
	
	/**
	 * Clear all data
	 */
	public final synchronized boolean clearAllData(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM LocalBill");
		db.execSQL("DELETE FROM Menu");
		db.execSQL("DELETE FROM MenuCategory");
		db.execSQL("DELETE FROM DinningTable");
		db.execSQL("DELETE FROM RestaurantPhoto");
		db.execSQL("DELETE FROM Restaurant");
		db.execSQL("DELETE FROM DeleteRecord");
		db.execSQL("DELETE FROM Device");
		db.execSQL("DELETE FROM LocalDevice");
		db.execSQL("DELETE FROM Misc");
		db.execSQL("DELETE FROM LocalMisc");
		
		saveIntPref(LAST_ORDER_VERSION, 0);
		return true;
	}
	
	/**
	 * Save last version of the restaurant data.
	 */
	public final synchronized boolean updateRestaurantVersion(int version, SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put("LastVersion", version);
		return db.update("Restaurant", values, null, null) != -1;
	}
	
	/**
	 * Import data from a file in one transaction and notify the listeners of changed data.
	 */
	public final synchronized boolean importData(File file) throws IOException{
		DataImporter importer = new DataImporter(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result;
		db.beginTransaction();
		try{
			result = importer.importBackup(db, file);
			if(result)
				db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		if(result){
			// The mapping is not one-to-one by name: restaurantListener fires on menuCount, and
			// billListener fires on miscCount.
			if(categoryListener != null && importer.menuCategoryCount > 0)
				categoryListener.onCategoryChanged();
			if(restaurantListener != null && importer.menuCount > 0)
				restaurantListener.onRestaurantChanged(this);
			if(tableListener != null && importer.dinningTableCount > 0)
				tableListener.onTableChanged(this);
			if(deviceListener != null && importer.deviceCount > 0)
				deviceListener.onDeviceChanged(this);
			if(billListener != null && importer.miscCount > 0)
				billListener.onBillChanged();
		}
		
		return result;
	}
	
	/**
	 * Package-private. importData notifies these when the import reported menus or dining tables.
	 */
	RestaurantChangeListener restaurantListener;
	TableChangeListener tableListener;
	
	/**
	 * Update level and expire date of the restaurant.
	 */
	public final synchronized boolean updateRestaurantLevel(Integer level, Date expireDate){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("Level", level);
		if(expireDate != null)
			values.put("ExpireDate", expireDate.getTime());
		return db.update("Restaurant", values, null, null) != -1;
	}
	
	/**
	 * Save setting key-value pair.
	 */
	public final boolean savePref(String key, String value){
		// commit writes synchronously and returns whether the write succeeded. That return value
		// is what newDeviceId and saveIntPref pass on.
		SharedPreferences prefs = context.getSharedPreferences("device_info", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		return editor.commit();
	}
	
	/**
	 * Returns 0 when the key is missing or the stored text is not a valid long.
	 */
	public final long getLongPref(String key){
		long version = 0;
		try{
			version = Long.valueOf(getDevicePref(key));
		}catch(Exception ex){
		}
		return version;
	}
	
	/**
	 * Parse received orders.
	 */
	public final OrderResult parseOrderFile(File file) throws IOException{
		JsonReader reader = new JsonReader(new FileReader(file));
		// Local clock fallback, used until a ServerTime key has been read.
		long time = System.currentTimeMillis();
		try{
			reader.beginObject();
			Integer orderVersion = null;
			int resultCode = 0;
			String errInfo = null;
			String orderId = null;
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("ResultCode")){
					resultCode = reader.nextInt();
				}else if(name.equals("ErrorInfo")){
					errInfo = reader.nextString();
				}else if(name.equals("OrderVersion")){
					orderVersion = reader.nextInt();
				}else if(name.equals("ServerTime")){
					time = reader.nextLong();
				}else if(name.equals("OrderID")){
					orderId = reader.nextString();
				}else if(name.equals("Orders")){
					reader.beginArray();
					while(reader.hasNext()){
						// Each array element is parsed straight from the stream, so orders are
						// handled one at a time without loading the whole list.
						LocalBill bill = LocalBill.fromJson(reader);
						if(orderSyncListener != null){
							orderSyncListener.onOrder(this, time, bill);
						}
						// The boolean result is ignored. Bills are saved one by one with no
						// transaction, so an exception later in the file leaves the earlier bills
						// stored.
						saveBill(bill);
						if(orderSyncListener != null){
							orderSyncListener.onDone();
						}
					}
					reader.endArray();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
			// Saved only after the whole object has been read, so a parse error leaves the
			// previous version in place. A file without OrderVersion keeps the stored value, but
			// the result reports 0.
			if(orderVersion != null)
				saveIntPref(LAST_ORDER_VERSION, orderVersion);
			return new OrderResult(resultCode, errInfo, orderId, orderVersion == null ? 0 : orderVersion);
		}finally{
			reader.close();
		}
	}
	
	/**
	 * Generate a new device id and save it.
	 * @return the new id, or null if it could not be saved
	 */
	public final String newDeviceId(){
		// Always generates and stores a fresh id, replacing any existing one. getOrCreateDeviceId
		// keeps an existing id instead.
		String id = DeviceId.newId();
		if(!savePref(DEVICEID, id))
			return null;
		return id;
	}
	
	/**
	 * Save setting key-value pair by integer value
	 */
	public final boolean saveIntPref(String key, int value){
		return savePref(key, Integer.toString(value));
	}

	/**
	 * Get a table by table name.
	 */
	public final DiningTable getTable(String name){
		// When several tables share a name, only the first row returned is used. Returns null when
		// none match.
		DiningTable result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM DinningTable WHERE Name=?", new String[]{name});
			while(c.moveToNext()){
				result = DiningTable.fromCursor(c);
				break;
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Ensure existence of device information.
	 */
	public final String getOrCreateDeviceId(){
		// Returns the stored id when there is one. Otherwise it generates an id and commits it. If
		// the commit fails it returns null, so the next call generates a different id.
		SharedPreferences prefs = context.getSharedPreferences("device_info", 0);
		String id = prefs.getString(DEVICEID, null);
		if(id == null){
			id = DeviceId.newId();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DEVICEID, id);
			if(!editor.commit())
				id = null;
		}
		return id;
	}
	
	/**
	 * Get a restaurant record. There is only one restaurant record in a table.
	 */
	public final synchronized Restaurant getRestaurant(){
		// Only the first row is read. Any exception during the query or mapping is swallowed and
		// yields null, just as an empty table does.
		Restaurant result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM Restaurant", null);
			while(c.moveToNext()){
				result = Restaurant.fromCursor(c);
				break;
			}
		}catch(Exception ex){
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}
	
	/**
	 * Query all menu items that is under specified category.
	 */
	public final List<Dish> getMenusByCategory(String categoryId){
		// Dishes come back in OrderFactor order within the category. An unknown categoryId gives
		// an empty list.
		List<Dish> result = new ArrayList<Dish>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM Menu WHERE CategoryID = ? ORDER BY OrderFactor", new String[]{categoryId});
			while(c.moveToNext()){
				result.add(Dish.fromCursor(this, c));
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}
	
	/**
	 * Get a menu item by id.
	 */
	public final Dish getMenu(String id){
		Dish result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM Menu WHERE ID = ?", new String[]{id});
			while(c.moveToNext()){
				result = Dish.fromCursor(this, c);
				break;
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}
	
	/**
	 * Get pictures of current restaurant.
	 */
	public final List<Photo> getRestaurantPhotos(){
		Cursor c = null;
		List<Photo> result = new ArrayList<Photo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try{
			c = db.rawQuery("SELECT * FROM RestaurantPhoto", null);
			while(c.moveToNext()){
				// Each photo gets this DataManager along with its row.
				Photo photo = Photo.fromCursor(this, c);
				result.add(photo);
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}
	
	/**
	 * Get device record by device id
	 */
	public final DeviceRecord getDevice(String id){
		DeviceRecord result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		try{
			c = db.rawQuery("SELECT * FROM Device WHERE ID=?", new String[]{id});
			while(c.moveToNext()){
				result = DeviceRecord.fromCursor(c);
				break;
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Get all tables
	 */
	public final List<DiningTable> getAllTables(){
		Cursor c = null;
		List<DiningTable> result = new ArrayList<DiningTable>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try{
			c = db.rawQuery("SELECT * FROM DinningTable ORDER BY Name", null);
			while(c.moveToNext()){
				DiningTable t = DiningTable.fromCursor(c);
				result.add(t);
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Query an open bill by its id.
	 */
	public final CachedOrder getOpenBill(String billId){
		// Returns null up front rather than querying with a null id.
		if(billId == null)
			return null;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			// State 0 marks an open bill, so a closed bill with the same ID gives null.
			cursor = db.rawQuery("SELECT * FROM LocalBill WHERE State = 0 AND ID = ?", new String[]{billId});
			if(cursor.moveToNext()){
				return CachedOrder.fromCursor(cursor);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return null;
	}

	/**
	 * Get how much open orders there are for each table.
	 */
	public final List<Pair<DiningTable, Integer>> getTablesWithBillCount(){
		Cursor c = null;
		// The State=0 condition sits in the JOIN's ON clause, not in WHERE. That way a table with
		// no open bills still appears, with a count of 0. For example, a table with two open bills
		// and one closed bill gets 2. Moving the condition into WHERE would drop the tables that
		// have no open bills.
		List<Pair<DiningTable, Integer>> result = new ArrayList<Pair<DiningTable, Integer>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try{
			c = db.rawQuery("SELECT t.*, COUNT(b.ID) AS BillCount FROM DinningTable t LEFT JOIN LocalBill b on t.Name=b.TableName AND b.State=0 GROUP BY t.ID ORDER BY t.Name, b.CreateTime", null);
			while(c.moveToNext()){
				// Alias given in the query for COUNT(b.ID). Only rows of open bills count, because
				// b.ID is NULL for unmatched tables.
				int billCountIdx = c.getColumnIndex("BillCount");
				result.add(new Pair<DiningTable, Integer>(DiningTable.fromCursor(c), c.getInt(billCountIdx)));
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}
	
	/**
	 * Get the list of all categories.
	 */
	public final List<Category> getCategories(){
		Cursor c = null;
		List<Category> result = new ArrayList<Category>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try{
			// ID breaks ties between categories with equal OrderFactor, so the order stays stable
			// between calls.
			c = db.rawQuery("SELECT * FROM MenuCategory ORDER BY OrderFactor, ID", null);
			while(c.moveToNext()){
				result.add(Category.fromCursor(c));
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Get current active orders for table.
	 * @return If tableName is null, get all open bills
	 */
	public final List<CachedOrder> getOpenBillsByTable(String tableName){
		Cursor cursor = null;
		List<CachedOrder> result = new ArrayList<CachedOrder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM LocalBill WHERE State = 0";
		int count = (tableName != null ? 1 : 0);
		String[] args = null;
		if(count > 0){
			args = new String[count];
			int i = 0;
			if(tableName != null){
				sql += " AND TableName = ?";
				args[i++] = tableName;
			}
		}
		
		sql += " ORDER BY CreateTime";
		
		try{
			cursor = db.rawQuery(sql, args);
			while(cursor.moveToNext()){
				result.add(CachedOrder.fromCursor(cursor));
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Get closed order by order id.
	 */
	public final TableOrder getClosedBill(String orderId){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT * FROM LocalBill WHERE State = 1 AND ID = ?", new String[]{orderId});
			if(cursor.moveToNext()){
				return TableOrder.fromCursor(cursor);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Query all menu items.
	 */
	public final List<Dish> getAllMenus(){
		Cursor c = null;
		List<Dish> result = new ArrayList<Dish>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try{
			// The inner join leaves out dishes whose CategoryID matches no category. The rest are
			// ordered first by category order and then by dish order within each category, and
			// rows that Dish.fromCursor maps to null are skipped.
			c = db.rawQuery("select Menu.* from Menu, MenuCategory where Menu.CategoryID=MenuCategory.ID ORDER BY MenuCategory.OrderFactor, MenuCategory.ID, Menu.OrderFactor;", null);
			while(c.moveToNext()){
				Dish m = Dish.fromCursor(this, c);
				if(m != null)
					result.add(m);
			}
		}finally{
			if(c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Get bill by order id.
	 */
	public final LocalBill getBill(String orderId){
		// Matches a bill of any state, unlike getOpenBill and getClosedBill. A null id returns
		// null without querying.
		if(orderId == null)
			return null;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT * FROM LocalBill WHERE ID = ?", new String[]{orderId});
			if(cursor.moveToNext()){
				return LocalBill.fromCursor(cursor);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return null;
	}

	/**
	 * Delete closed bills created before the start of the day 3 days ago,
	 * and local misc records of type 0 whose bill is no longer open.
	 */
	public void deleteOldBills() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The cutoff is midnight three calendar days back. Called at 10:30 on the 15th, it deletes
		// closed bills created before 00:00:00 on the 12th, while open bills are kept whatever
		// their age.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -3);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		db.delete("LocalBill", "State=1 AND CreateTime < ?", new String[]{Long.toString(cal.getTime().getTime())});
		// Runs after the bill delete and keeps only type 0 records whose Referer is the ID of a
		// currently open bill.
		db.execSQL("DELETE FROM LocalMisc WHERE Type=0 AND Referer NOT IN(SELECT ID FROM LocalBill WHERE State=0)");
    }
	
	/**
	 * Query Misc by id.
	 */
	public final SyncRecord getMisc(String id){
		// Returns null up front for a null id. Otherwise it returns the first Misc row with that
		// ID, of any type.
		if(id == null)
			return null;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT * FROM Misc WHERE ID = ?", new String[]{id});
			if(cursor.moveToNext()){
				return SyncRecord.fromCursor(cursor);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Query all open bills.
	 */
	public final List<CachedOrder> getOpenBills(){
		Cursor cursor = null;
		List<CachedOrder> result = new ArrayList<CachedOrder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		try{
			cursor = db.rawQuery("SELECT * FROM LocalBill WHERE State = 0 ORDER BY CreateTime", null);
			while(cursor.moveToNext()){
				result.add(CachedOrder.fromCursor(cursor));
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Query the misc record of type 4 that refers to the given id.
	 */
	public final SyncRecord getMiscByReferer(String referer){
		// Type 4 is fixed here, so records of other types with the same Referer are ignored.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT * FROM Misc WHERE Referer = ? AND Type = ?", new String[]{referer, Integer.toString(4)});
			if(cursor.moveToNext()){
				return SyncRecord.fromCursor(cursor);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Get open bills whose table is not a known dinning table, excluding takeout and packing bills.
	 */
	public final List<CachedOrder> getOpenBillsExcludingTakeout(){
		Cursor cursor = null;
		List<CachedOrder> result = new ArrayList<CachedOrder>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try{
			// The subquery keeps open bills whose TableName matches no dining table name. Rows
			// that CachedOrder.fromCursor maps to null are then skipped.
			cursor = db.rawQuery("select * from LocalBill WHERE State=0 AND TableName NOT IN (select Name from DinningTable)", null);
			while(cursor.moveToNext()){
				CachedOrder o = CachedOrder.fromCursor(cursor);
				if(o == null)
					continue;
				// Bills under these two fixed table names are left out even though they match no
				// dining table.
				if(o.tableName.equals("外卖") || o.tableName.equals("打包"))
					continue;
				result.add(o);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Get printer which has given id 
	 */
	public final Printer getPrinter(String id) {
		// Looks up a Misc record by id whatever its type and converts it to a Printer. Returns
		// null when there is no such record.
		SyncRecord misc = getMisc(id);
		if(misc != null)
			return Printer.fromRecord(misc);
		return null;
	}
	
}
