/*
 * Drives the coupon screen end to end: openCoupons reaches it through the state and store pickers,
 * check ticks a row's checkbox, and clickDialogButton presses a dialog button and then idles the
 * main looper so work the button starts has posted its result before the next assertion. The tests
 * cover searching, shrinking to checked coupons, emailing, refreshing, and saving under a title
 * then reopening that list from the main screen.
 */
package com.dorrazo.grocerylist.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dorrazo.grocerylist.library.data.List;
import com.dorrazo.grocerylist.library.data.ListItem;
import com.dorrazo.grocerylist.library.data.ListItemRepository;
import com.dorrazo.grocerylist.library.data.ListRepository;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class CouponListActivityTest extends AppTest {

	/**
	 * Row texts of the first state's three coupons in list order; the tests compare whole rows, so
	 * any change in a coupon's shown text breaks them.
	 */
	static final String CEREAL = "$1.00 off any two boxes of cereal print", COFFEE = "$2.00 off one bag of coffee",
			TOWELS = "$0.50 off one pack of paper towels";

	/** Opens the Searchable Coupon List of the state at the given place. */
	static ActivityController<CouponListActivity> openCoupons(int state) {
		// The store list's last row opens the coupons, so its position comes from the adapter's
		// count rather than a fixed index.
		StoreListActivity stores = StateAndStoreListTest.pickState(state);
		ListView list = (ListView) stores.findViewById(R.id.stateListView);
		list.performItemClick(list, list.getAdapter().getCount() - 1, 0);
		// Started through a controller rather than start(), so a test can later deliver a second
		// intent with newIntent.
		return controller(CouponListActivity.class, shadowOf(stores).getNextStartedActivity());
	}

	static ListView list(CouponListActivity activity) {
		return (ListView) activity.findViewById(R.id.couponListView);
	}

	static void check(CouponListActivity activity, int position) {
		// A fresh row view from getView is enough: clicking its checkbox marks the coupon at that
		// position, which the shrink and save steps later read.
		row(list(activity), position).findViewById(R.id.couponCheckbox).performClick();
	}

	static void clickDialogButton(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void regionCouponsAreCheckedSearchedFilteredUncheckedAndEmailed() throws Exception {
		ActivityController<CouponListActivity> controller = openCoupons(0);
		CouponListActivity activity = controller.get();
		assertEquals(Arrays.asList(CEREAL, COFFEE, TOWELS), rows(list(activity)));

		// The search button shows the search box and the IME search action runs it; matching
		// ignores case, as "COFFEE" finds the lower-case coupon.
		activity.findViewById(R.id.searchButton).performClick();
		EditText search = (EditText) activity.findViewById(R.id.searchEditText);
		search.setText("COFFEE");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList(COFFEE), rows(list(activity)));
		// Back first leaves the search and restores all three rows instead of closing the screen.
		activity.onBackPressed();
		assertEquals(3, list(activity).getAdapter().getCount());
		// A system search arrives as a new ACTION_SEARCH intent carrying the query extra and
		// filters the same way as the typed search.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "towels"));
		assertEquals(Arrays.asList(TOWELS), rows(list(activity)));
		activity.onBackPressed();

		check(activity, 0);
		check(activity, 1);
		// With the first two coupons checked, shrink keeps only those two rows.
		shadowOf(activity).clickMenuItem(R.id.menu_shrink);
		assertEquals(Arrays.asList(CEREAL, COFFEE), rows(list(activity)));

		// Email writes its file to external storage, so the storage state must read as mounted
		// first; the file holds each checked coupon as a paragraph and leaves unchecked ones out.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity).clickMenuItem(R.id.menu_email);
		String email = new String(Files.readAllBytes(GroceryListActivityTest.sent(activity).toPath()));
		assertTrue(email.contains("<p>$2.00 off one bag of coffee</p>"));
		assertTrue(!email.contains("towels"));

		shadowOf(activity).clickMenuItem(R.id.menu_refresh_list);
		// Confirming the refresh reloads all three coupons with none checked, which is why email
		// then reports that nothing is checked.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, list(activity).getAdapter().getCount());
		shadowOf(activity).clickMenuItem(R.id.menu_email);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("You do not have any coupons checked"));

		shadowOf(activity).clickMenuItem(R.id.menu_help);
		assertEquals(HelpActivity.class, nextStarted(activity));
		shadowOf(activity).clickMenuItem(R.id.menu_new_list);
		// New list starts the state picker and finishes this screen.
		assertEquals(StateListActivity.class, nextStarted(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void printableCouponsShowWhereTheStateHasNoRegion() {
		// The state at place 2 has no region, and its screen shows a different coupon set from the
		// first state's three.
		CouponListActivity activity = openCoupons(2).get();
		assertEquals(Arrays.asList("Free toothpaste with a $1.00 coupon print", "$0.50 off one bottle of dish soap"),
				rows(list(activity)));
	}

	@Test
	public void checkedCouponsAreSavedAndReopenAndBackAsksToSave() {
		CouponListActivity activity = openCoupons(0).get();
		// Back on a freshly opened coupon list already asks to save; the negative button finishes
		// without storing anything, as the single saved list later confirms.
		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The list has changed, would you like to save it?", shadowOf(ask).getMessage());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = openCoupons(0).get();
		check(activity, 0);
		check(activity, 1);
		activity.onBackPressed();
		// Agreeing to save opens a second dialog whose view is the title box; its positive button
		// stores the list under that title.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Weekly coupons");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		ArrayList<List> saved = new ListRepository(activity).list();
		assertEquals("Weekly coupons", saved.get(0).Title);
		assertEquals(List.COUPON_LIST, saved.get(0).Type);
		assertEquals("atl", saved.get(0).StoreId);

		MainActivity main = MainActivityTest.startMain();
		ListView lists = (ListView) main.findViewById(R.id.savedListsListView);
		// Clicking the saved list by its row id reopens it showing only the coupons that were
		// checked.
		lists.performItemClick(lists, 0, saved.get(0).Id);
		CouponListActivity reopened = startNext(main, CouponListActivity.class);
		assertEquals(Arrays.asList(CEREAL, COFFEE), rows(list(reopened)));

		check(reopened, 0);
		// Row 0 is now CEREAL, so this unchecks it; saving a reopened list asks only for
		// confirmation and updates the same list, leaving one list with one item whose
		// AdditionalSavings holds the coupon text.
		shadowOf(reopened).clickMenuItem(R.id.menu_save);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		ArrayList<ListItem> items = new ListItemRepository(main).list(saved.get(0).Id);
		assertEquals(1, items.size());
		assertEquals(COFFEE, items.get(0).AdditionalSavings);
		assertEquals(1, new ListRepository(main).list().size());

		// a coupon unchecked and saved, then checked and unchecked again, leaves the list each time
		check(reopened, 0);
		shadowOf(reopened).clickMenuItem(R.id.menu_save);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Re-checking CEREAL and saving adds its item back, making two.
		assertEquals(2, new ListItemRepository(main).list(saved.get(0).Id).size());
		check(reopened, 0);
		shadowOf(reopened).clickMenuItem(R.id.menu_save);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Unchecking it again removes the item, so the count returns to one.
		assertEquals(1, new ListItemRepository(main).list(saved.get(0).Id).size());
		reopened.onBackPressed();
		// With every change saved, back finishes the screen instead of leaving a dialog open.
		assertTrue(reopened.isFinishing());
	}
}
