/*
 * Serializable entry of a list, mapped column for column onto the [list_item] table by
 * ListItemRepository.
 */
package com.dorrazo.grocerylist.library.data;

import java.io.Serializable;

public class ListItem implements Serializable {

	private static final long serialVersionUID = 4913680383765866722L;

	public ListItem() {
	}

	/**
	 * Leaves Id, ListId, Quantity and Checked at 0 or false, so the item must be filed under a
	 * list before it is stored.
	 */
	public ListItem(String rating, String item, String salePrice, String additionalSavings, double price) {
		this.Rating = rating;
		this.Item = item;
		this.SalePrice = salePrice;
		this.AdditionalSavings = additionalSavings;
		this.Price = price;
	}

	public long Id;
	public long ListId;
	public String Rating;
	public String Item;
	public String SalePrice;
	public String AdditionalSavings;
	public double Price;
	public int Quantity;
	public boolean Checked;
}
