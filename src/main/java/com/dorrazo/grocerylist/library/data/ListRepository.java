/*
 * Reads and writes List rows in the [list] table through OpenHelper, opening and closing a helper
 * and database in each call. Reads map cursor positions onto the columns array. Only the scalar
 * fields are stored here; ListItems is never filled or saved by this class, so callers load and
 * save items through ListItemRepository using the list's Id.
 */
package com.dorrazo.grocerylist.library.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ListRepository {

	private static final String TABLE_NAME = "[list]";

	private Context context;

	String[] columns = new String[] { "[id]", "[store_id]", "[state_id]", "[title]", "[notes]", "[type]" };

	public ListRepository(Context context) {
		this.context = context;
	}

	/**
	 * Returns all lists newest first (id descending); any exception yields the lists read so far.
	 */
	public ArrayList<List> list() {

		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		ArrayList<List> list = new ArrayList<List>();

		try {

			Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, "[id] desc");

			if (cursor.moveToFirst()) {
				do {
					List data = new List();
					// Read with getInt and widened to long, so ids above the int range would not
					// round-trip.
					data.Id = cursor.getInt(0);
					data.StoreId = cursor.getString(1);
					data.StateId = cursor.getString(2);
					data.Title = cursor.getString(3);
					data.Notes = cursor.getString(4);
					data.Type = cursor.getInt(5);
					list.add(data);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception ex) {
		} finally {
			openHelper.close();
			db.close();
		}
		return list;
	}

	/**
	 * When no row matches, the result is an empty List with Id 0 and null strings; ListItems stays
	 * null either way.
	 */
	public List get(long id) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String selectionArgs = " id = '" + id + "'";
		Cursor cursor = db.query(TABLE_NAME, columns, selectionArgs, null, null, null, null);
		List data = new List();
		if (cursor.moveToFirst()) {
			data.Id = cursor.getInt(0);
			data.StoreId = cursor.getString(1);
			data.StateId = cursor.getString(2);
			data.Title = cursor.getString(3);
			data.Notes = cursor.getString(4);
			data.Type = cursor.getInt(5);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		openHelper.close();
		db.close();
		return data;
	}

	/**
	 * store_id and state_id are NOT NULL in the schema, so a List missing either value makes
	 * insert return -1, which is then stored as the Id.
	 */
	public long insert(List list) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(this.columns[1], list.StoreId);
		args.put(this.columns[2], list.StateId);
		args.put(this.columns[3], list.Title);
		args.put(this.columns[4], list.Notes);
		args.put(this.columns[5], list.Type);
		long id = db.insert(TABLE_NAME, null, args);
		list.Id = id;
		openHelper.close();
		db.close();
		return id;
	}

	/**
	 * Unlike ListItemRepository.update, a missing row is not inserted; the call then changes
	 * nothing.
	 */
	public void update(List list) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			ContentValues args = new ContentValues();
			args.put(this.columns[1], list.StoreId);
			args.put(this.columns[2], list.StateId);
			args.put(this.columns[3], list.Title);
			args.put(this.columns[4], list.Notes);
			args.put(this.columns[5], list.Type);
			String whereClause = " id = '" + list.Id + "'";
			db.update(TABLE_NAME, args, whereClause, null);

		} catch (Exception ex) {
		} finally {
			openHelper.close();
			db.close();
		}
	}

	/**
	 * Deletes only the list row; its items remain until ListItemRepository.deleteAll(id) is
	 * called.
	 */
	public void delete(long id) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String whereClause = " id = '" + id + "'";
		db.delete(TABLE_NAME, whereClause, null);
		openHelper.close();
		db.close();
	}
}
