/*
 * Reads and writes ListItem rows in the [list_item] table through OpenHelper. Each call opens its
 * own helper and database, does its work, and closes both, so no connection is shared between
 * calls. Every query reads columns by position in the columns array, and every write fills
 * ContentValues from that same array. Checked is stored as the text "true" or "false". Items are
 * grouped by list_id, which ties them to a row of ListRepository.
 */
package com.dorrazo.grocerylist.library.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ListItemRepository {

	private static final String TABLE_NAME = "[list_item]";

	private Context context;

	/**
	 * Order matters: the cursor index in each read (0 = id, 8 = checked) is this array's position.
	 */
	String[] columns = new String[] { "[id]", "[list_id]", "[rating]", "[item]", "[sale_price]", "[additional_savings]",
			"[price]", "[quantity]", "[checked]" };

	public ListItemRepository(Context context) {
		this.context = context;
	}

	/**
	 * Returns the items of one list in insertion order (id ascending); no match gives an empty
	 * list.
	 */
	public ArrayList<ListItem> list(long listId) {
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			String selectionArgs = " list_id = '" + listId + "'";
			Cursor cursor = db.query(TABLE_NAME, columns, selectionArgs, null, null, null, "[id] asc");
			if (cursor.moveToFirst()) {
				do {
					ListItem data = new ListItem();
					data.Id = cursor.getLong(0);
					data.ListId = cursor.getLong(1);
					data.Rating = cursor.getString(2);
					data.Item = cursor.getString(3);
					data.SalePrice = cursor.getString(4);
					data.AdditionalSavings = cursor.getString(5);
					data.Price = cursor.getDouble(6);
					data.Quantity = cursor.getInt(7);
					// Checked is stored as text, so "true" parses to true and any other value,
					// null included, to false.
					data.Checked = Boolean.parseBoolean(cursor.getString(8));
					list.add(data);
				} while (cursor.moveToNext());
			}
			// Any exception in the query or the loop lands in the empty catch, and the items read
			// so far are returned.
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
	 * When no row has this id, the result is a new ListItem with Id 0, null strings and zero
	 * numbers, not null.
	 */
	public ListItem get(long id) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String selectionArgs = " id = '" + id + "'";
		Cursor cursor = db.query(TABLE_NAME, columns, selectionArgs, null, null, null, null);
		ListItem data = new ListItem();
		if (cursor.moveToFirst()) {
			data.Id = cursor.getLong(0);
			data.ListId = cursor.getLong(1);
			data.Rating = cursor.getString(2);
			data.Item = cursor.getString(3);
			data.SalePrice = cursor.getString(4);
			data.AdditionalSavings = cursor.getString(5);
			data.Price = cursor.getDouble(6);
			data.Quantity = cursor.getInt(7);
			data.Checked = Boolean.parseBoolean(cursor.getString(8));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		openHelper.close();
		db.close();
		return data;
	}

	/**
	 * Uses the item's own ListId, unlike insertAll; the new row id, or -1 if SQLite rejects the
	 * row, is written back to the item.
	 */
	public long insert(ListItem listItem) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(this.columns[1], listItem.ListId);
		args.put(this.columns[2], listItem.Rating);
		args.put(this.columns[3], listItem.Item);
		args.put(this.columns[4], listItem.SalePrice);
		args.put(this.columns[5], listItem.AdditionalSavings);
		args.put(this.columns[6], listItem.Price);
		args.put(this.columns[7], listItem.Quantity);
		args.put(this.columns[8], listItem.Checked + "");
		long id = db.insert(TABLE_NAME, null, args);
		listItem.Id = id;
		openHelper.close();
		db.close();
		return id;
	}

	/**
	 * Files every item under listId, ignoring each item's own ListId, inside one transaction. The
	 * new row ids and listId are written back to the items, so later updates find their rows.
	 */
	public void insertAll(ArrayList<ListItem> listItems, long listId) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// One ContentValues is reused for all items; every key is put again for each item, so no
		// value carries over from the item before.
		ContentValues args = new ContentValues();
		// The transaction makes all the inserts commit together.
		db.beginTransaction();
		for (ListItem listItem : listItems) {
			args.put(this.columns[1], listId);
			args.put(this.columns[2], listItem.Rating);
			args.put(this.columns[3], listItem.Item);
			args.put(this.columns[4], listItem.SalePrice);
			args.put(this.columns[5], listItem.AdditionalSavings);
			args.put(this.columns[6], listItem.Price);
			args.put(this.columns[7], listItem.Quantity);
			args.put(this.columns[8], listItem.Checked + "");
			listItem.Id = db.insert(TABLE_NAME, null, args);
			listItem.ListId = listId;
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		openHelper.close();
		db.close();
	}

	/**
	 * Writes every column, ListId included, for the row whose id is listItem.Id.
	 */
	public void update(ListItem listItem) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			ContentValues args = new ContentValues();
			args.put(this.columns[1], listItem.ListId);
			args.put(this.columns[2], listItem.Rating);
			args.put(this.columns[3], listItem.Item);
			args.put(this.columns[4], listItem.SalePrice);
			args.put(this.columns[5], listItem.AdditionalSavings);
			args.put(this.columns[6], listItem.Price);
			args.put(this.columns[7], listItem.Quantity);
			args.put(this.columns[8], listItem.Checked + "");
			String whereClause = " id = '" + listItem.Id + "'";
			int updatedItems = db.update(TABLE_NAME, args, whereClause, null);
			// No existing row for this id: store the item as a new one
			if (updatedItems == 0) {
				// The new row gets a fresh id that is not written back to listItem, so a second
				// update with the old Id inserts again.
				db.insert(TABLE_NAME, null, args);
			}
		} catch (Exception ex) {
		} finally {
			openHelper.close();
			db.close();
		}
	}

	public void delete(long id) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String whereClause = " id = '" + id + "'";
		db.delete(TABLE_NAME, whereClause, null);
		openHelper.close();
		db.close();
	}

	/**
	 * Removes every item whose list_id is listId; call it when a list is deleted, since
	 * ListRepository.delete leaves items in place.
	 */
	public void deleteAll(long listId) {
		OpenHelper openHelper = new OpenHelper(this.context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String whereClause = " list_id = '" + listId + "'";
		db.delete(TABLE_NAME, whereClause, null);
		openHelper.close();
		db.close();
	}
}
