/*
 * Creates and upgrades the SQLite file dorrazo.db holding the [list] and [list_item] tables. Both
 * repositories build a fresh instance per call and obtain the database from it. The base class
 * runs onCreate on a new file and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package com.dorrazo.grocerylist.library.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "dorrazo.db";

	/**
	 * Raising this triggers onUpgrade on existing installs; a new step must be added there for
	 * each schema change.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String createListTable =
	" CREATE TABLE [list] ( " + " [id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ " [store_id] NVARCHAR(20)  NOT NULL, " + " [state_id] NVARCHAR(20)  NOT NULL, "
			+ " [title] NVARCHAR(200)  NULL, " + " [notes] TEXT  NULL, "
			+ " [type] INTEGER DEFAULT '0' NOT NULL "
			+ ") ";

	// List.Type: 0 grocery, 1 coupons
	private static final String updateListTable = "ALTER TABLE [list] " + "ADD [type] INTEGER DEFAULT '0' NOT NULL ";

	private static final String createListItemTable =
	" CREATE TABLE [list_item] ( " + " [id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ " [list_id] INTEGER NOT NULL, " + " [rating] NVARCHAR(10)  NOT NULL, " + " [item] TEXT  NULL, "
			+ " [sale_price] TEXT  NULL, " + " [additional_savings] TEXT  NULL, " + " [price] NUMERIC  NULL, "
			+ " [quantity] INTEGER NULL, " + " [checked] NVARCHAR NOT NULL " + ") ";

	public OpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(createListTable);
			db.execSQL(createListItemTable);
		} catch (Exception ex) {
			// A failure in either statement is only logged, so a failed create of [list] also
			// skips [list_item].
			Log.w("createListTable", ex.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 files lack [type]; new files already get it from createListTable, so only
		// upgrades from 1 need the ALTER.
		if (oldVersion < 2) {
			try {
				db.execSQL(updateListTable);
			} catch (Exception ex) {
				Log.w("updateListTable", ex.getMessage());
			}
		}
	}
}
