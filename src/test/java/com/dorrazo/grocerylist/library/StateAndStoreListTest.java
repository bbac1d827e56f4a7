package com.dorrazo.grocerylist.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class StateAndStoreListTest extends AppTest {

	static StoreListActivity pickState(int position) {
		MainActivity main = MainActivityTest.startMain();
		Global.States = null;
		main.findViewById(R.id.createListButton).performClick();
		StateListActivity states = startNext(main, StateListActivity.class);
		ListView list = (ListView) states.findViewById(R.id.stateListView);
		list.performItemClick(list, position, 0);
		assertTrue(states.isFinishing());
		return startNext(states, StoreListActivity.class);
	}

	@Test
	public void stateListShowsTheBackendsStatesAndSavesThePick() {
		StateListActivity states = start(StateListActivity.class, new Intent());
		ListView list = (ListView) states.findViewById(R.id.stateListView);
		assertEquals(Arrays.asList("Georgia", "Florida", "Texas"), rows(list));

		list.performItemClick(list, 2, 0);
		assertEquals("TX", states.getSharedPreferences(MainActivityTest.PREFERENCES, Context.MODE_PRIVATE)
				.getString("lastState", ""));
		assertEquals(2, shadowOf(states).getNextStartedActivity().getIntExtra("statePostion", -1));
	}

	@Test
	public void storeListOpensCouponsTheAllListAfterAskingAndAStoresList() {
		StoreListActivity stores = pickState(0);
		assertEquals("Select Your Store", ((TextView) stores.findViewById(R.id.titleTextView)).getText().toString());
		ListView list = (ListView) stores.findViewById(R.id.stateListView);
		assertEquals(Arrays.asList("Kroger", "Publix", "All-In-One Searchable List", "Searchable Coupon List"),
				rows(list));

		list.performItemClick(list, 3, 0);
		Intent coupons = shadowOf(stores).getNextStartedActivity();
		assertEquals(CouponListActivity.class, classOf(coupons));
		assertEquals("atl", coupons.getStringExtra("region"));

		list.performItemClick(list, 2, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(null, shadowOf(stores).getNextStartedActivity());
		list.performItemClick(list, 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent all = shadowOf(stores).getNextStartedActivity();
		assertEquals(GroceryListActivity.class, classOf(all));
		assertEquals(2, all.getIntExtra("storePosition", -1));
		assertEquals(0, all.getIntExtra("statePosition", -1));

		list.performItemClick(list, 1, 0);
		Intent publix = shadowOf(stores).getNextStartedActivity();
		assertEquals(1, publix.getIntExtra("storePosition", -1));

		// brought back after the process was killed, with the states gone
		Global.States = null;
		stores = start(StoreListActivity.class, new Intent().putExtra("statePostion", 0));
		assertEquals(StateListActivity.class, nextStarted(stores));
		assertTrue(stores.isFinishing());
	}
}
