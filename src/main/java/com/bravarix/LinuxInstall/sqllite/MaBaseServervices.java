/*
 * Creates and versions the SQLite database of table_services, which holds one row per service with
 * an autoincrement ID, a NAME and an Enabled column stored as text. SQLiteOpenHelper calls
 * onCreate when the database file is new and onUpgrade when the stored version is older than the
 * version given to the constructor.
 */
package com.bravarix.LinuxInstall.sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class MaBaseServervices extends SQLiteOpenHelper {

	private static final String TABLE_SERVICES = "table_services";
	private static final String COL_ID = "ID";
	private static final String COL_NAME = "NAME";
	private static final String COL_ENABLED = "Enabled";

	private static final String CREATE_BDD = "CREATE TABLE " + TABLE_SERVICES + " ("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_NAME + " TEXT, "
			+ COL_ENABLED + " TEXT);";

	public MaBaseServervices(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BDD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table, so every stored service state is lost and the table starts
		// again empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICES + ";");
		onCreate(db);
	}
}
