/*
 * Restores a backup archive into the SQLite database. importBackup opens the archive, streams its
 * data.json entry, and hands each top-level key to a parser for one restaurant, lists of photos,
 * dining tables, menu categories, menus, devices and misc records, a list of delete records, or a
 * last version number. Each parser reads one JSON object, checks its required fields, builds an
 * entity and writes it with replace (insert or overwrite by key). Photos and menu images are
 * extracted from the same archive. Counters on the instance tally rows handled per kind and keep
 * growing across calls.
 */
package com.brinotro.diandian.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.stream.JsonReader;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.DeleteRecord;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.DiningTable;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.Photo;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.util.ZipArchive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;

public final class DataImporter {

	/**
	 * Gives access to the app context for the cache and files directories, the currently stored
	 * restaurant, and the version update.
	 */
	private final DataManager dataManager;
	
	public DataImporter(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * Running tallies per kind. The import and delete paths both add to them, so each counts rows
	 * written plus rows removed. They are never reset here.
	 */
	private int restaurantCount;
	private int photoCount;
	int dinningTableCount;
	int menuCategoryCount;
	int menuCount;
	int deviceCount;
	private int deleteRecordCount;
	int miscCount;
	
	private boolean importRestaurant(JsonReader reader, SQLiteDatabase db) throws IOException {
		String id = null,
				name = null,
				info = null, 
				owner = null,
				authPassword = null;
		Integer 
				version = null,
				lastVersion = null,
				level = null;
		Date lastLevelTime = null,
				expireDate = null;
		// Every object parser follows the same pattern: read name/value pairs in any order and
		// skip unknown names. A value of the wrong kind, such as JSON null where a string is
		// expected, makes the reader throw IllegalStateException. The catch then skips that value,
		// so the field stays null and the required-field check below rejects it.
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("ID")) {
					id = reader.nextString();
				} else if (n.equals("Name")) {
					name = reader.nextString();
				} else if (n.equals("Info")) {
					info = reader.nextString();
				} else if (n.equals("Owner")) {
					owner = reader.nextString();
				} else if (n.equals("AuthPassword")) {
					authPassword = reader.nextString();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else if (n.equals("LastVersion")) {
					lastVersion = reader.nextInt();
				} else if (n.equals("Level")) {
					level = reader.nextInt();
				} else if (n.equals("LastLevelTime")) {
					// Timestamps arrive as epoch milliseconds. For example, 0 becomes 1970-01-01,
					// and getTime() turns the value back into the same long when it is stored.
					lastLevelTime = new Date(reader.nextLong());
				} else if (n.equals("ExpireDate")) {
					expireDate = new Date(reader.nextLong());
				} else {
					reader.skipValue();
				}
			} catch (IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Level, LastLevelTime and ExpireDate are optional. The other fields are required, and a
		// missing one aborts the whole import with an exception rather than a false result.
		if (id == null || name == null || info == null || owner == null || authPassword == null
				 || version == null || lastVersion == null)
			throw new NullPointerException(String.format("Restaurant ID(%s)/Name/Info/Owner/Version/LastVersion not be null!", id));
		
		//saving
		++restaurantCount;
		Restaurant r = new Restaurant(id, name, info, owner, authPassword, version, lastVersion, level, lastLevelTime, expireDate);
		ContentValues values = new ContentValues();
		values.put("ID", r.id);
		values.put("Name", r.name);
		values.put("Info", r.info);
		values.put("Owner", r.owner);
		values.put("AuthPassword", r.authPassword);
		values.put("Version", r.version);
		values.put("LastVersion", r.lastVersion);
		// Level may be null, in which case the column is written as NULL.
		values.put("Level", r.level);
		// Absent dates are left out of the values. Because replace rewrites the whole row, those
		// columns take the table default rather than keeping an older value.
		if (r.lastLevelTime != null)
			values.put("LastLevelTime", r.lastLevelTime.getTime());
		if (r.expireDate != null)
			values.put("ExpireDate", r.expireDate.getTime());
		// SQLiteDatabase.replace returns -1 on failure. That turns into false, which stops the
		// enclosing list and then the whole backup loop.
		return db.replace("Restaurant", null, values) != -1;
	}

	private boolean importRestaurantPhoto(JsonReader reader,
			ZipArchive zip, SQLiteDatabase db) throws IOException {
		String id = null,
				restaurantId = null,
				photoPath = null;
		Integer version = null;
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("ID")) {
					id = reader.nextString();
				} else if (n.equals("RestaurantID")) {
					restaurantId = reader.nextString();
				} else if (n.equals("Photo")) {
					photoPath = reader.nextString();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else {
					reader.skipValue();
				}
			} catch (IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		if (id == null || restaurantId == null || photoPath == null || version == null)
			throw new NullPointerException(String.format("RestaurantPhoto ID(%s)/RestaurantID/Photo/Version not be null!", id));
		// The photo is staged as "<id>.jpg" in the cache directory, and its bytes are stored in
		// the row as a blob. fileInDir rejects an id that would place the file outside that
		// directory.
		File cacheFile = fileInDir(dataManager.context.getCacheDir(), String.format("%s.jpg", id));
		
		zip.extractEntry(photoPath, cacheFile);
		Photo p = new Photo(id, restaurantId, cacheFile, version);
		byte[] b = DataManager.readFileBytes(p.photo);
		// A null read is the only failure path before the write. It returns false, which stops the
		// photo list and the import.
		if (b == null) return false;
		ContentValues values = new ContentValues();
		values.put("ID", p.id);
		values.put("RestaurantID", p.restaurantId);
		values.put("Photo", b);
		values.put("Version", p.version);
		return db.replace("RestaurantPhoto", null, values) != -1;
	}

	/**
	 * Resolves name inside dir and refuses any result whose canonical path leaves dir. For
	 * example, with dir "/data/cache" the name "../x.jpg" resolves to "/data/x.jpg", which does
	 * not start with "/data/cache/", so an IOException is thrown. The separator is appended so
	 * that a sibling such as "/data/cache2/x.jpg" does not pass as a prefix match.
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException(String.format("Invalid file name: %s", name));
		return file;
	}

	/**
	 * Reads the stored photo path of a menu row. It has to run before that row is deleted.
	 * File.deleteOnExit only schedules removal for when the VM exits, so the file stays on disk
	 * until then. The method returns true even when no row or path exists.
	 */
	private static boolean deleteMenuPhotoFile(String id, SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM Menu WHERE ID = ?", new String[] { id });
			if (c.moveToNext()) {
				int i = c.getColumnIndex("PhotoFile");
				if (!c.isNull(i)) {
					String path = c.getString(i);
					File file = new File(path);
					file.deleteOnExit();
				}
			}
		} finally {
    		if (c != null) c.close();
		}
		return true;
	}
	
	private static boolean importDinningTable(JsonReader reader, SQLiteDatabase db) throws IOException {
		String id = null, 
				name = null,
				restaurantId = null,
				qrCode = null;
		Integer numOfChair = null,
				version = null;
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("ID")) {
					id = reader.nextString();
				} else if (n.equals("Name")) {
					name = reader.nextString();
				} else if (n.equals("NumOfChair")) {
					numOfChair = reader.nextInt();
				} else if (n.equals("RestaurantID")) {
					restaurantId = reader.nextString();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else if (n.equals("QRCode")) {
					qrCode = reader.nextString();
				} else {
					reader.skipValue();
				}
			} catch(IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// NumOfChair and QRCode are optional and are stored as NULL when absent.
		if (id == null || name == null || restaurantId == null || version == null)
			throw new NullPointerException(String.format("DinningTable ID(%s)/Name/RestaurantID/Version not be null!", id));
		
		//saving
		DiningTable t = new DiningTable(id, restaurantId, name, numOfChair, version, qrCode);
		ContentValues values = new ContentValues();
		values.put("ID", t.id);
		values.put("Name", t.name);
		values.put("NumOfChair", t.numOfChair);
		values.put("RestaurantID", t.restaurantId);
		values.put("Version", t.version);
		values.put("QRCode", t.qrCode);
		return db.replace("DinningTable", null, values) != -1;
	}

	/**
	 * The list helpers share one shape: parse array elements until one returns false. The counter
	 * is bumped even for that failing element. endArray is called only on success, because after a
	 * failure the reader is still mid-array and the caller stops reading too.
	 */
	private boolean importRestaurantPhotos(JsonReader reader, ZipArchive zip, SQLiteDatabase db)
			throws IOException {
		boolean r = true;
		reader.beginArray();
		while (r && reader.hasNext()) {
			r = importRestaurantPhoto(reader, zip, db);
			++photoCount;
		}
		if (r)
			reader.endArray();
		return r;
	}
	
	private boolean importDinningTables(JsonReader reader, SQLiteDatabase db) throws IOException {
		boolean r = true;
		reader.beginArray();
		while (r && reader.hasNext()) {
			r = importDinningTable(reader, db);
			++dinningTableCount;
		}
		if (r)
			reader.endArray();
		return r;
	}
	
	private boolean importMenu(JsonReader reader, ZipArchive zip, SQLiteDatabase db) throws IOException {
		String id = null, 
				categoryId = null,
				caption = null,
				summary = null,
				iconPath = null,
				photoPath = null,
				moreInfo = null;
		Double price = null;
		Integer version = null,
				state = null,
				orderFactor = null;
		// PhotoUpdated defaults to true, so an entry without the flag is written as a full replace
		// that includes the image columns.
		boolean photoUpdated = true;
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("ID")) {
					id = reader.nextString();
				} else if (n.equals("CategoryID")) {
					categoryId = reader.nextString();
				} else if (n.equals("Caption")) {
					caption = reader.nextString();
				} else if (n.equals("Summary")) {
					summary = reader.nextString();
				} else if (n.equals("Price")) {
					price = reader.nextDouble();
				} else if (n.equals("Icon")) {
					iconPath = reader.nextString();
				} else if (n.equals("Photo")) {
					photoPath = reader.nextString();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else if (n.equals("State")) {
					state = reader.nextInt();
				} else if (n.equals("PhotoUpdated")) {
					photoUpdated = reader.nextBoolean();
				} else if (n.equals("MoreInfo")) {
					moreInfo = reader.nextString();
				} else if (n.equals("OrderFactor")){
					orderFactor = reader.nextInt();
				} else {
					reader.skipValue();
				}
			} catch (IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Icon, Photo, Summary, MoreInfo and OrderFactor are not required. The exception text
		// lists Icon and Photo, but the check does not test them.
		if (id == null || categoryId == null || caption == null || price == null 
				|| version == null
				|| state == null)
			throw new NullPointerException(String.format("Menu ID(%s)/CategoryID/Caption/Price/Icon/Photo/Version/State not be null!", id));
				
		// Entries are extracted even when PhotoUpdated is false. The icon is staged in the cache
		// dir only to be stored as bytes. The photo goes to the files dir because the row keeps
		// just its path, so the file must outlive the import. Both file names come from Dish,
		// keyed by id and version.
		File iconFile = null, photoFile = null;
		if (iconPath != null) {
			// The file names depend on both id and version, so a new dish version gets fresh file
			// names.
			iconFile = fileInDir(dataManager.context.getCacheDir(), Dish.iconFileName(id, version));
			zip.extractEntry(iconPath, iconFile);
		}
		if (photoPath != null) {
			photoFile = fileInDir(dataManager.context.getFilesDir(), Dish.photoFileName(id, version));
			zip.extractEntry(photoPath, photoFile);
		}
		
		//saving
		Dish m = new Dish(id, categoryId, caption, summary, price, iconFile, photoFile, version, state, moreInfo, orderFactor);
		ContentValues values = new ContentValues();
		values.put("ID", m.id);
		values.put("CategoryID", m.categoryId);
		values.put("Caption", m.caption);
		values.put("Summary", m.summary);
		values.put("Price", m.price);
		values.put("Version", m.version);
		values.put("State", m.state);
		// MoreInfo is rebuilt from the parsed Dish fields rather than copied from the raw
		// string.
		values.put("MoreInfo", Dish.toInfoJson(m.unit, m.currentPrices, m.inputAmount));
		values.put("OrderFactor", m.orderFactor);
		long result;
		// With PhotoUpdated true, the row is replaced and gets the icon bytes and the photo path.
		// An absent icon or photo stores NULL. With it false, only the non-image columns are
		// updated in place, so the existing Icon and PhotoFile stay.
		if (photoUpdated) {
			values.put("Icon", m.icon != null ? DataManager.readFileBytes(m.icon) : null);
			values.put("PhotoFile", m.photoFile != null ? m.photoFile.getAbsolutePath() : null);
			result = db.replace("Menu", null, values);
		} else {
			// update returns the number of rows changed, never -1. If no Menu row has this id,
			// nothing is written and the result still counts as success.
			result = db.update("Menu", values, "ID = ?", new String[] { m.id });
		}
		return result != -1;
	}
	
	private static boolean importMenuCategory(JsonReader reader, SQLiteDatabase db) throws IOException {
		String id = null, 
				caption = null,
				restaurantId = null;
		Integer 
				version = null,
				orderFactor = null;
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("ID")) {
					id = reader.nextString();
				} else if (n.equals("Caption")) {
					caption = reader.nextString();
				} else if (n.equals("RestaurantID")) {
					restaurantId = reader.nextString();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else if (n.equals("OrderFactor")) {
					orderFactor = reader.nextInt();
				} else {
					reader.skipValue();
				}
			} catch (IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// OrderFactor is optional.
		if (id == null || caption == null || restaurantId == null || version == null)
			throw new NullPointerException(String.format("MenuCategory ID(%s)/Caption/RestaurantID/Version not be null!", id));
		
		//saving
		Category c = new Category(id, restaurantId, caption, version, orderFactor);
		ContentValues values = new ContentValues();
		values.put("ID", c.id);
		values.put("Caption", c.caption);
		values.put("RestaurantID", c.restaurantId);
		values.put("Version", c.version);
		values.put("OrderFactor", c.orderFactor);
		return db.replace("MenuCategory", null, values) != -1;
	}
	
	private boolean importMenus(JsonReader reader, ZipArchive zip,
			SQLiteDatabase db) throws IOException {
		boolean r = true;
		reader.beginArray();
		while (r && reader.hasNext()) {
			r = importMenu(reader, zip, db);
			++menuCount;
		}
		if (r)
			reader.endArray();
		return r;
	}

	private boolean importMenuCategories(JsonReader reader,
			SQLiteDatabase db) throws IOException {
		boolean r = true;
		reader.beginArray();
		while (r && reader.hasNext()) {
			r = importMenuCategory(reader, db);
			++menuCategoryCount;
		}
		if (r)
			reader.endArray();
		return r;
	}

	private static boolean importDevice(JsonReader reader,
			SQLiteDatabase db) throws IOException {
		String id = null, 
				name = null,
				restaurantId = null;
		Integer type = null,
				version = null,
				billLastVersion = null,
				state = null;
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("ID")) {
					id = reader.nextString();
				} else if (n.equals("Name")) {
					name = reader.nextString();
				} else if (n.equals("Type")) {
					type = reader.nextInt();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else if (n.equals("BillLastVersion")) {
					billLastVersion = reader.nextInt();
				} else if (n.equals("RestaurantID")) {
					restaurantId = reader.nextString();
				} else if (n.equals("State")) {
					state = reader.nextInt();
				} else {
					reader.skipValue();
				}
			} catch (IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Every device field is required.
		if (id == null || name == null || type == null || version == null
				|| billLastVersion == null || restaurantId == null || state == null)
			throw new NullPointerException(String.format("Device ID(%s)/Name/Type/Version/BillLastVersion/RestaurantID/State not be null!", id));
		
		//saving
		DeviceRecord device = new DeviceRecord(id, name, type, version, billLastVersion, restaurantId, state);
		ContentValues values = new ContentValues();
		values.put("ID", device.id);
		values.put("Name", device.name);
		values.put("Type", device.type);
		values.put("Version", device.version);
		values.put("BillLastVersion", device.billLastVersion);
		values.put("RestaurantID", device.restaurantId);
		values.put("State", device.state);
		return db.replace("Device", null, values) != -1;
	}

	private boolean importDevices(JsonReader reader, SQLiteDatabase db)
			throws IOException {
		boolean r = true;
		reader.beginArray();
		while (r && reader.hasNext()) {
			r = importDevice(reader, db);
			++deviceCount;
		}
		if (r)
			reader.endArray();
		return r;
	}
	
	private boolean importMisc(JsonReader reader, SQLiteDatabase db) throws IOException {
		String id = null,
				dataJson = null,
				restaurantId = null,
				referer = null;
		Integer type = null,
				version = null;
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("ID")) {
					id = reader.nextString();
				} else if (n.equals("DataJson")) {
					dataJson = reader.nextString();
				} else if (n.equals("Type")) {
					type = reader.nextInt();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else if (n.equals("RestaurantID")) {
					restaurantId = reader.nextString();
				} else if (n.equals("Referer")) {
					referer = reader.nextString();
				} else {
					reader.skipValue();
				}
			} catch (IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Referer is optional.
		if (id == null || dataJson == null || type == null || version == null
				|| restaurantId == null)
			throw new NullPointerException(String.format("Misc ID(%s)/DataJson/Type/Version/RestaurantID not be null!", id));
		// importMiscList also increments this counter for the same element, so each imported misc
		// record adds two.
		++miscCount;
		SyncRecord misc = new SyncRecord(id, dataJson, type, version, restaurantId, referer);
		ContentValues values = new ContentValues();
		values.put("ID", misc.recordId);
		values.put("DataJson", misc.dataJson);
		values.put("Type", misc.type);
		values.put("Version", misc.version);
		values.put("RestaurantID", misc.restaurantId);
		values.put("Referer", misc.referer);
		return db.replace("Misc", null, values) != -1;
	}

	private boolean importMiscList(JsonReader reader, SQLiteDatabase db)
			throws IOException {
		boolean r = true;
		reader.beginArray();
		while (r && reader.hasNext()) {
			r = importMisc(reader, db);
			++miscCount;
		}
		if (r)
			reader.endArray();
		return r;
	}
	
	/**
	 * Applies one delete entry: it removes the referenced row from the table chosen by its Type,
	 * then records the entry in the DeleteRecord table. The input key is RecordID, not ID.
	 */
	private boolean deleteRecord(JsonReader reader,
			SQLiteDatabase db) throws IOException {

		String	recordId = null,
				restaurantId = null;
		Integer type = null,
				version = null;
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String n = reader.nextName();
				if (n.equals("RecordID")) {
					recordId = reader.nextString();
				} else if (n.equals("Type")) {
					type = reader.nextInt();
				} else if (n.equals("RestaurantID")) {
					restaurantId = reader.nextString();
				} else if (n.equals("Version")) {
					version = reader.nextInt();
				} else {
					reader.skipValue();
				}
			} catch (IllegalStateException ex) {
				reader.skipValue();
			}
		}
		reader.endObject();
		// All four fields are required, and a missing one throws instead of returning false.
		if (recordId == null || type == null || version == null || restaurantId == null)
			throw new NullPointerException(String.format("DeleteRecord RecordID(%s)/Type/Version/RestaurantID not be null!", recordId));
		DeleteRecord record = new DeleteRecord(recordId, type, restaurantId, version);
		boolean done = false;
		String table = null;
		// the record type selects the table the deleted row belongs to
		switch(record.type) {
		case 1:
			++restaurantCount;
			table = "Restaurant";
			db.delete(table, "ID=?", new String[]{ record.recordId });
			done = true;
			break;
		case 2:
			table = "DinningTable";
			++dinningTableCount;
			db.delete(table, "ID=?", new String[]{ record.recordId });
			done = true;
			break;
		case 3:
			table = "MenuCategory";
			// Dishes in the category are removed first, matched by CategoryID, and then the
			// category row itself. The photo files of those dishes are not touched on this path.
			db.delete("Menu", "CategoryID=?", new String[]{ record.recordId });
			++menuCount;
			++menuCategoryCount;
			db.delete(table, "ID=?", new String[]{ record.recordId });
			done = true;
			break;
		case 4:
			table = "Menu";
			// The photo path is looked up before the Menu row is gone, because afterward there is
			// nothing left to read it from.
			deleteMenuPhotoFile(record.recordId, db);
			++menuCount;
			db.delete(table, "ID=?", new String[]{ record.recordId });
			done = true;
			break;
		case 5:
			table = "RestaurantPhoto";
			++photoCount;
			db.delete(table, "ID=?", new String[]{ record.recordId });
			done = true;
			break;
		case 6:
			table = "Device";
			++deviceCount;
			db.delete(table, "ID=?", new String[]{ record.recordId });
			done = true;
			break;
		case 7:
			table = "Misc";
			++miscCount;
			db.delete(table, "ID=?", new String[]{ record.recordId });
			done = true;
			break;
		}
		
		// A type outside 1 to 7 leaves done false. Nothing is deleted or recorded, and the false
		// result stops the delete list and the import. The delete calls' own row counts are not
		// checked, so deleting an id that does not exist still succeeds and is recorded.
		if (done) {
			ContentValues values = new ContentValues();
			values.put("RecordID", record.recordId);
			values.put("Type", record.type);
			values.put("RestaurantID", record.restaurantId);
			values.put("Version", record.version);
			// replace keyed on the DeleteRecord table, so repeating the same entry overwrites
			// rather than duplicates it, assuming the table has a matching unique key.
			long id = db.replace("DeleteRecord", null, values);
			done = id != -1;
		} 
		return done;
	}
	
	private boolean deleteRecords(JsonReader reader,
			SQLiteDatabase db) throws IOException {
		boolean r = true;
		reader.beginArray();
		while (r && reader.hasNext()) {
			r = deleteRecord(reader, db);
			++deleteRecordCount;
		}
		if (r)
			reader.endArray();
		return r;
	}

	/**
	 * Returns false when a parser reports a write failure or an unknown delete type. Missing
	 * required fields and archive or JSON errors propagate as exceptions. In both cases, rows
	 * already written are kept, because nothing here opens or rolls back a transaction. Any
	 * atomicity has to come from the caller's use of db.
	 */
	public final boolean importBackup(SQLiteDatabase db, File file) throws IOException {
		boolean r = true;
		InputStream is = null;
		JsonReader reader = null;
		ZipArchive zip = new ZipArchive(file);
		// The restaurant is read once, before parsing. A Restaurant object earlier in the same
		// file does not change the value used for the LastVersion comparison below.
		Restaurant restaurant = dataManager.getRestaurant();
		try {
			is = zip.openEntry("data.json");
			reader = new JsonReader(new InputStreamReader(is));
			reader.beginObject();
			// Keys may come in any order, and unknown keys are skipped whole. The loop ends at the
			// first false, leaving the rest of the object unread.
			while (r && reader.hasNext()) {
				String n = reader.nextName();
				if (n.equals("Restaurant")) {
					r = importRestaurant(reader, db);
				} else if (n.equals("RestaurantPhotos")) {
					r = importRestaurantPhotos(reader, zip, db);
				} else if (n.equals("DinningTables")) {
					r = importDinningTables(reader, db);
				} else if (n.equals("MenuCategories")) {
					r = importMenuCategories(reader, db);
				} else if (n.equals("Menus")) {
					r = importMenus(reader, zip, db);
				} else if(n.equals("Devices")) {
					r = importDevices(reader, db);
				} else if (n.equals("DeleteRecords")) {
					r = deleteRecords(reader, db);
				} else if(n.equals("MiscList")) {
					r = importMiscList(reader, db);
				} else if (n.equals("LastVersion")) {
					int lastVersion = reader.nextInt();
					// The version is only ever raised. With a stored lastVersion of 5, a backup
					// value of 7 triggers the update, while 5 or 3 leaves it alone. When no
					// restaurant is stored, the value is read and ignored.
					if (restaurant != null && restaurant.lastVersion < lastVersion) {
						r = dataManager.updateRestaurantVersion(lastVersion, db);
					}
				} else {
					reader.skipValue();
				}
			}
			// After a failure the reader stands inside some value, so endObject would throw. It is
			// skipped, and the stream is simply closed.
			if (r)
				reader.endObject();
		} finally {
			// Close order runs from the outermost wrapper inward, and the archive is closed on
			// every path, including exceptions.
			if (reader != null)
				reader.close();
			if (is != null)
				is.close();
			zip.close();
		}
		return r;
	}

	
}
