package com.dorrazo.grocerylist.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorrazo.grocerylist.library.data.State;
import com.dorrazo.grocerylist.library.data.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Run in its own JVM whose hosts file leaves the backend out (see pom.xml). */
public class UnreachableBackendTest extends AppTest {

	static final String NO_CONNECTION = "Cannot connect to the web host. Check your data connection and try again.";

	static String shown(android.app.Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	@Test
	public void screensShowTheirErrorText() {
		StateListActivity states = start(StateListActivity.class, new Intent());
		assertEquals(NO_CONNECTION, shown(states, R.id.errorTextView));
		assertEquals(null, Global.States);

		CouponListActivity coupons = start(CouponListActivity.class, new Intent().putExtra("region", "atl"));
		assertEquals(NO_CONNECTION, shown(coupons, R.id.emptyTextView));
		shadowOf(coupons).clickMenuItem(R.id.menu_shrink);
		shadowOf(coupons).clickMenuItem(R.id.menu_refresh_list);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		State state = new State();
		state.Stores = new ArrayList<Store>();
		Store store = new Store();
		store.Id = "kroger";
		store.Name = "Kroger";
		store.ListID = "101";
		state.Stores.add(store);
		Global.States = new ArrayList<State>();
		Global.States.add(state);
		GroceryListActivity list = start(GroceryListActivity.class, new Intent().putExtra("statePosition", 0));
		assertEquals(NO_CONNECTION, shown(list, R.id.emptyTextView));
		shadowOf(list).clickMenuItem(R.id.shrink_4);
		shadowOf(list).clickMenuItem(R.id.menu_email_list);
		shadowOf(list).clickMenuItem(R.id.menu_start_over);
		assertEquals(StateListActivity.class, nextStarted(list));
	}
}
