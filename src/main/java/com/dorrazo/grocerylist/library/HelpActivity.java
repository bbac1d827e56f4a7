/*
 * Shows the help layout and closes when its back button is pressed; finish() returns to whichever
 * screen started it, and no result is set for that screen.
 */
package com.dorrazo.grocerylist.library;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Explains the ratings, quantities and menus of the list screens.
 */
public class HelpActivity extends TrackedActivity {

	private Button mBackButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		mBackButton = (Button) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(mBackButtonListener);
	}

	private View.OnClickListener mBackButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
