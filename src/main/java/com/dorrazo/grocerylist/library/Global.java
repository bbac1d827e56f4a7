/*
 * Holds static state shared across activities for the whole process: the cached state list and a
 * startup-task flag.
 */
package com.dorrazo.grocerylist.library;

import com.dorrazo.grocerylist.library.data.State;

import java.util.ArrayList;

public class Global {
	public static ArrayList<State> States;
	public static boolean StartupTaskStarted;
}
