/*
 * Serializable region entry holding an id, names and its stores, compared by id.
 */
package com.dorrazo.grocerylist.library.data;

import java.io.Serializable;
import java.util.ArrayList;

public class State implements Serializable {

	private static final long serialVersionUID = -1676755439071752967L;

	public String Id;

	public String Region;

	public String State;

	public ArrayList<Store> Stores;

	/**
	 * Matches another State or a plain String by Id ignoring case, so a State with Id "ca" equals
	 * "CA"; a null Id throws on comparison.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if (this == otherObject)
			return true;

		if (otherObject instanceof State)
			return ((State) otherObject).Id.equalsIgnoreCase(this.Id);
		else if (otherObject instanceof String)
			return ((String) otherObject).equalsIgnoreCase(this.Id);
		else
			return false;
	}
}
