/*
 * Opens or creates the 3c_gfx.db file at schema version 1 and, on first creation, builds the graph
 * table from the statement defined in at_graph_data_db; upgrades do nothing.
 */
package ccc71.at.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class at_db_helper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "3c_gfx.db";
	private static final int DATABASE_VERSION = 1;

	at_db_helper(Context ctx) {
		super(ctx.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(at_graph_data_db.CREATE_TABLE_GFX);
		} catch (Exception e) {
			Log.e("at_icons", "Failed to create database", e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
