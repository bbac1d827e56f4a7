package com.dorrazo.grocerylist.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity under MyApplication,
 * and prints the text that its first screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowLooper.idleMainLooper();
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
