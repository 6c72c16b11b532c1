/*
 * Opens local_cache.db, a SQLite file that holds printed-menu markers and serialized print tasks
 * under its own schema version, so it can be upgraded separately from the main database.
 */
package com.brinotro.diandian.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 是独立于DataManager，它支持单独更新
 */
public final class LocalCacheHelper extends SQLiteOpenHelper {

	private static final int VERSION = 2;

	public LocalCacheHelper(Context context) {
		super(context, "local_cache.db", null, VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// 已打印的菜单
		db.execSQL("CREATE TABLE MenuPrinted(ID CHAR(32) PRIMARY KEY, CreateTime TIMESTAMP)");
		db.execSQL("CREATE TABLE PrintTask(ID CHAR(32) PRIMARY KEY, Task BLOB, CreateTime TIMESTAMP, Type INTEGER)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Fresh installs get PrintTask from onCreate, so this statement must stay identical to the
		// one there.
		if (oldVersion < 2) {
			db.execSQL("CREATE TABLE PrintTask(ID CHAR(32) PRIMARY KEY, Task BLOB, CreateTime TIMESTAMP, Type INTEGER)");
		}
	}
}
