/*
 * Opens the app's SQLite file apptronic.db at schema version 1; on first open it creates the
 * adevents queue of event URLs, and onUpgrade leaves the schema unchanged.
 */
package com.velmetec.apptronic.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtil extends SQLiteOpenHelper {

	public DBUtil(Context context) {
		super(context, "apptronic.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With AUTOINCREMENT, an _id is never reused after its row is deleted.
		db.execSQL("CREATE TABLE adevents(_id INTEGER PRIMARY KEY AUTOINCREMENT, EVENT_NAME TEXT, EVENT_URL TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDb() {
		return getWritableDatabase();
	}
}
