/*
 * Supplies the fixed per-build settings that IApplication declares: ad and analytics ids, store
 * links, the preferences file name and the product description. A pro flag switches the reported
 * build version between "pro" and "free".
 */
package com.dorrazo.grocerylist;

import android.app.Application;

import com.dorrazo.grocerylist.library.IApplication;

public class MyApplication extends Application implements IApplication {
	
	/**
	 * Starts false. MainActivity sets it through setPro, and only getBuildVersion reads it.
	 */
	private boolean mPro = false;
	
	@Override
	public String getAdmobId() {
		return "YOUR_ADMOB_ID";
	}

	@Override
	public String getBuildVersion() {
		return mPro ? "pro" : "free";
	}

	@Override
	public String getStateId() {
		return "";
	}

	@Override
	public String getProPath() {
		return "market://details?id=com.dorrazo.grocerylistprofessional";
	}

	@Override
	public String getRatingPath() {
		return "https://market.android.com/details?id=com.dorrazo.grocerylist";
	}

	@Override
	public String getCellFireId() {
		return "YOUR_CELLFIRE_ID";
	}

	@Override
	public String getAnalyticsId() {
		return "UA-XXXXXXXX-X";
	}

	@Override
	public String getSharedPreferences() {
		return "com.dorrazo.com.grocerylist";
	}

	@Override
	public String getVersionDescription() {
		return "Grocery Smarts";
	}

	@Override
	public void setPro(boolean pro) {
		mPro = pro;
	}

}
