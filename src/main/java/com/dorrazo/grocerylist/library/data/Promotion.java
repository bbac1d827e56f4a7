/*
 * Serializable value holding an approval flag and a message; it has no behavior.
 */
package com.dorrazo.grocerylist.library.data;

import java.io.Serializable;

public class Promotion implements Serializable {

	private static final long serialVersionUID = 2365604400730314342L;

	public boolean Approved;

	public String Message;
}
