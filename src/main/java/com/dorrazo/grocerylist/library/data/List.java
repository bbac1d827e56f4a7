/*
 * Serializable shopping list row; ListRepository fills the scalar fields from the [list] table,
 * and ListItems holds its entries when a caller loads them.
 */
package com.dorrazo.grocerylist.library.data;

import java.io.Serializable;
import java.util.ArrayList;

public class List implements Serializable {

	private static final long serialVersionUID = -5446439036523788033L;

	public long Id;
	public String StoreId;
	public String StateId;
	public String Title;
	public String Notes;
	/**
	 * Holds GROCERY_LIST (0) or COUPON_LIST (1); the [type] column defaults to 0.
	 */
	public int Type;
	public ArrayList<ListItem> ListItems;

	public static final int GROCERY_LIST = 0;
	public static final int COUPON_LIST = 1;

}
