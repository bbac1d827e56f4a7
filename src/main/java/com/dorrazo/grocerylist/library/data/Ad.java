/*
 * Serializable value pairing an image path with a website path; it has no behavior.
 */
package com.dorrazo.grocerylist.library.data;

import java.io.Serializable;

public class Ad implements Serializable {

	private static final long serialVersionUID = -593413973678725496L;

	public String ImagePath;

	public String WebsitePath;
}
