/*
 * Serializable store record of string identifiers, a name and a version value.
 */
package com.dorrazo.grocerylist.library.data;

import java.io.Serializable;

public class Store implements Serializable {

	private static final long serialVersionUID = 6875375978134901473L;

	public String Id;

	public String ListID;

	public String Name;

	public String CellFireID;

	public String Version;
}
