/*
 * Builds a plain-text send intent from the application's version description and rating path,
 * shows it in a chooser, then finishes at once without a layout of its own; the application object
 * must implement IApplication or the cast throws.
 */
package com.dorrazo.grocerylist.library;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the app's name and address through the chooser, then closes.
 */
public class ShareActivity extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IApplication application = (IApplication) getApplication();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, application.getVersionDescription());
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Try " + application.getVersionDescription() + ": "
				+ application.getRatingPath());

		startActivity(Intent.createChooser(shareIntent, "Share:"));
		finish();
	}
}
