/*
 * Base activity that, after the platform's creation step, keeps the application object cast to
 * IApplication in a private field.
 */
package com.dorrazo.grocerylist.library;

import android.app.Activity;
import android.os.Bundle;

public class TrackedActivity extends Activity {

	private IApplication mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (IApplication) getApplication();
	}

}
