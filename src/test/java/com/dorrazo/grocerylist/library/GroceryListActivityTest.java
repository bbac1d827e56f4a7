/*
 * Exercises the grocery list screen: openStore reaches it through the state and store pickers, add
 * and the row helpers press buttons on row views built fresh from the adapter, and total reads the
 * footer sum. The tests compare whole row texts against KROGER, the first store's expected rows,
 * and cover quantities and totals, rating filters, searching the all-in-one list, notes, saving
 * and reopening, dialogs during a relayout, emailing and the save-to-card row. Dialog buttons are
 * followed by idle() so list work posted to the main looper has run before rows are read.
 */
package com.dorrazo.grocerylist.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrazo.grocerylist.library.data.List;
import com.dorrazo.grocerylist.library.data.ListItem;
import com.dorrazo.grocerylist.library.data.ListItemRepository;
import com.dorrazo.grocerylist.library.data.ListRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class GroceryListActivityTest extends AppTest {

	/** Picks Georgia, then the store at the given place: 0 Kroger, 2 the All-In-One list. */
	static GroceryListActivity openStore(int store) {
		// Every store here is picked from the first state.
		StoreListActivity stores = StateAndStoreListTest.pickState(0);
		ListView list = (ListView) stores.findViewById(R.id.stateListView);
		list.performItemClick(list, store, 0);
		// The all-in-one row first shows a dialog; its neutral button opens the list, and idle
		// lets the list load.
		if (store == 2) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			idle();
		}
		// startNext fails if anything other than the grocery list screen was started.
		return startNext(stores, GroceryListActivity.class);
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.groceryListView);
	}

	/** Presses + on the row at the given place, as often as asked. */
	static void add(Activity activity, int position, int times) {
		// The row view is built once and clicked repeatedly; each press raises that item's
		// quantity by one, as the totals in the tests show.
		View row = row(list(activity), position);
		for (int i = 0; i < times; i++)
			row.findViewById(R.id.addItemsButton).performClick();
	}

	static String total(Activity activity) {
		return ((TextView) activity.findViewById(R.id.totalTextView)).getText().toString();
	}

	/**
	 * Item rows read rating|name|sale price|savings|price|line total|quantity|-, and an empty
	 * savings text is left out of the join, so rows without a coupon have one field fewer; header
	 * rows are a single text and the save-to-card row adds its button's text.
	 */
	static final ArrayList<String> KROGER = new ArrayList<String>(Arrays.asList("Kroger", "Kroger Weekly Ad",
			"This store has Save-to-Card coupons: save them to your card before you shop.|Check Now", "Meat and Seafood",
			"*****|Boneless Chicken Breast, per lb|$1.99|$1.00 off printable coupon|$0.99|$0.00|0|-",
			"****|Ground Beef, per lb|$2.99|$0.50 off store coupon|$2.49|$0.00|0|-",
			"***|Pork Chops, per lb|$3.49|$3.49|$0.00|0|-", "Dairy",
			"FREE|Greek Yogurt, 5.3 oz|$1.00|$1.00 off printable coupon|$0.00|$0.00|0|-",
			"***|Large Eggs, dozen|$1.79|$1.79|$0.00|0|-", "Bakery", "***|Bagels, 6 ct|$2.99|$2.99|$0.00|0|-"));

	@Test
	public void storeListShowsRatedRowsAndQuantitiesChangeTheTotal() {
		GroceryListActivity activity = openStore(0);
		assertEquals(KROGER, rows(list(activity)));
		// Nothing starts selected, so the total is zero.
		assertEquals("$0.00", total(activity));

		add(activity, 4, 2);
		add(activity, 5, 1);
		// Two chicken at $0.99 and one beef at $2.49 give 1.98 + 2.49 = $4.47.
		assertEquals("$4.47", total(activity));
		View chicken = row(list(activity), 4);
		// Minus takes chicken from 2 to 1, so its line total becomes $0.99 and the sum $0.99 +
		// $2.49 = $3.48.
		chicken.findViewById(R.id.subtractItemsButton).performClick();
		assertEquals("*****|Boneless Chicken Breast, per lb|$1.99|$1.00 off printable coupon|$0.99|$0.99|1|-",
				text(chicken));
		assertEquals("$3.48", total(activity));

		shadowOf(activity).clickMenuItem(R.id.help);
		assertEquals(HelpActivity.class, nextStarted(activity));
	}

	@Test
	public void filtersHideRatingsAndEmptyHeaders() {
		GroceryListActivity activity = openStore(0);
		// shrink_4 keeps four-star, five-star and FREE rows and drops the three-star ones; the
		// Bakery header goes too, having nothing left under it, while store, ad and save-to-card
		// rows stay.
		shadowOf(activity).clickMenuItem(R.id.shrink_4);
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Meat and Seafood", KROGER.get(4),
				KROGER.get(5), "Dairy", KROGER.get(8)), rows(list(activity)));

		// shrink_5 also drops the four-star beef row.
		shadowOf(activity).clickMenuItem(R.id.shrink_5);
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Meat and Seafood", KROGER.get(4),
				"Dairy", KROGER.get(8)), rows(list(activity)));

		shadowOf(activity).clickMenuItem(R.id.menu_expand);
		add(activity, 5, 1);
		// After expanding, only beef has a quantity, so shrink_selected leaves it under its group
		// and drops Dairy with its header.
		shadowOf(activity).clickMenuItem(R.id.shrink_selected);
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Meat and Seafood",
				"****|Ground Beef, per lb|$2.99|$0.50 off store coupon|$2.49|$2.49|1|-"), rows(list(activity)));

		shadowOf(activity).clickMenuItem(R.id.menu_expand);
		// Expand restores every row.
		assertEquals(KROGER.size(), list(activity).getAdapter().getCount());
	}

	/**
	 * Runs a search through the search button and returns the rows it leaves; the search layout
	 * must be visible before typing.
	 */
	static ArrayList<String> search(GroceryListActivity activity, String text) {
		activity.findViewById(R.id.searchButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());
		EditText search = (EditText) activity.findViewById(R.id.searchEditText);
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return rows(list(activity));
	}

	@Test
	public void allInOneListSearchesTextExtremeAndFreeAndBackLeavesTheSearch() {
		GroceryListActivity activity = openStore(2);
		ArrayList<String> all = rows(list(activity));
		// The all-in-one list begins with the first store's rows unchanged, followed by the next
		// store's header.
		assertEquals(KROGER, new ArrayList<String>(all.subList(0, KROGER.size())));
		assertEquals("Publix", all.get(KROGER.size()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchButton).getVisibility());

		// A text search keeps matching items with their group, store, ad and save-to-card rows,
		// and the column header then reads "Searched:" plus the query.
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Meat and Seafood", KROGER.get(6)),
				search(activity, "pork"));
		assertEquals("Searched: pork",
				((TextView) activity.findViewById(R.id.itemAndSizeTextView)).getText().toString());
		// The word "extreme" selects the five-star and FREE rows across both stores rather than
		// matching item text.
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Meat and Seafood", KROGER.get(4),
				"Dairy", KROGER.get(8), "Publix", "Publix Weekly Ad", "Produce",
				"*****|Strawberries, 1 lb|2/$5|$1.00 off store coupon|$1.50|$0.00|0|-"), search(activity, "extreme"));
		// "Free" selects only FREE-rated rows, so the second store, having none, drops out with
		// all its headers.
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Dairy", KROGER.get(8)),
				search(activity, "Free"));

		// Back ends the search first: all rows return, the header reads "Item and Size" again and
		// the screen stays open.
		activity.onBackPressed();
		assertEquals(all, rows(list(activity)));
		assertEquals("Item and Size", ((TextView) activity.findViewById(R.id.itemAndSizeTextView)).getText().toString());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void notesComeBackIntoTheFooter() {
		GroceryListActivity activity = openStore(0);
		shadowOf(activity).clickMenuItem(R.id.menu_add_notes);
		// The notes screen is started for a result, so the test starts it with the request's
		// intent and hands its result back through receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		NotesActivity notes = start(NotesActivity.class, request.intent);
		((EditText) notes.findViewById(R.id.notesEditText)).setText("Use the loyalty card");
		notes.findViewById(R.id.backButton).performClick();
		assertTrue(notes.isFinishing());

		shadowOf(activity).receiveResult(request.intent, shadowOf(notes).getResultCode(),
				shadowOf(notes).getResultIntent());
		ArrayList<String> rows = rows(list(activity));
		// The notes text comes back as the list's last row, after a "Notes:" label.
		assertEquals("Notes:|Use the loyalty card", rows.get(rows.size() - 1));
	}

	@Test
	public void savedListOpensAgainAsSavedAndBackAfterAChangeAsksToSave() {
		GroceryListActivity activity = openStore(0);
		add(activity, 4, 1);
		// Saving a new list opens a dialog whose view is the title box.
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(save).getView()).setText("Weekly Kroger");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ArrayList<List> saved = new ListRepository(activity).list();
		assertEquals(1, saved.size());
		assertEquals("Weekly Kroger", saved.get(0).Title);
		// Every row is saved, headers included, not only items with a quantity.
		assertEquals(KROGER.size(), new ListItemRepository(activity).list(saved.get(0).Id).size());

		add(activity, 4, 1);
		add(activity, 5, 1);
		// After further changes, back asks to save; the positive answer leads to a second dialog
		// whose neutral button stores the changes over the saved list, as the single entry and the
		// reopened rows below show.
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());

		MainActivity main = MainActivityTest.startMain();
		ListView lists = (ListView) main.findViewById(R.id.savedListsListView);
		// The main screen lists the one saved list with a Delete button in its row.
		assertEquals(Arrays.asList("Weekly Kroger|Delete"), rows(lists));
		lists.performItemClick(lists, 0, saved.get(0).Id);
		// A controller is kept so the screen can be recreated below.
		ActivityController<GroceryListActivity> controller = controller(GroceryListActivity.class,
				shadowOf(main).getNextStartedActivity());
		GroceryListActivity reopened = controller.get();
		// A reopened list shows only rows with a quantity and their headers: chicken 2 at $1.98
		// and beef 1 at $2.49, together $4.47.
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Meat and Seafood",
				"*****|Boneless Chicken Breast, per lb|$1.99|$1.00 off printable coupon|$0.99|$1.98|2|-",
				"****|Ground Beef, per lb|$2.99|$0.50 off store coupon|$2.49|$2.49|1|-"), rows(list(reopened)));
		assertEquals("$4.47", total(reopened));

		// an unsaved change survives turning the screen
		add(reopened, 5, 1);
		// recreate rebuilds the activity from its saved state; the beef added just before must
		// still be 2, giving $4.98 and a total of 1.98 + 4.98 = $6.96.
		reopened = controller.recreate().get();
		idle();
		assertEquals("****|Ground Beef, per lb|$2.99|$0.50 off store coupon|$2.49|$4.98|2|-", rows(list(reopened)).get(5));
		assertEquals("$6.96", total(reopened));
	}

	/** Lays the list out at a new height, as a resize does; a ListView throws if its adapter changed unannounced. */
	static void layOut(Activity activity) {
		ListView list = list(activity);
		// Alternating between heights 480 and 481 makes each call a real size change, so the list
		// lays out again every time.
		list.layout(0, 0, 320, list.getBottom() == 480 ? 481 : 480);
	}

	@Test
	public void saveDialogsShowTheListTheyWillSave() {
		GroceryListActivity activity = openStore(0);
		shadowOf(activity).clickMenuItem(R.id.shrink_4);
		// While the save dialog is up, the list shows all rows again even though shrink_4 was on,
		// and must survive a relayout.
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		layOut(activity);
		assertEquals(KROGER, rows(list(activity)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		shadowOf(activity).clickMenuItem(R.id.shrink_5);
		add(activity, 4, 1);
		activity.onBackPressed();
		// Back asks to save, then the next dialog's neutral button saves; the relayouts between
		// steps check that the adapter announced each change, and the list ends showing only the
		// selected chicken.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		layOut(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		layOut(activity);
		idle();
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Meat and Seafood",
				"*****|Boneless Chicken Breast, per lb|$1.99|$1.00 off printable coupon|$0.99|$0.99|1|-"),
				rows(list(activity)));

		// a store with no sales this week
		StoreListActivity stores = StateAndStoreListTest.pickState(2);
		((ListView) stores.findViewById(R.id.stateListView)).performItemClick(null, 0, 0);
		// This store of the third state has no sales rows; back, then agreeing to save, still
		// reaches the "Save As" dialog.
		activity = startNext(stores, GroceryListActivity.class);
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Save As", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static ListItem item(String rating, String name) {
		// The price argument 1 shows as $1.00, with no sale or savings text.
		return new ListItem(rating, name, "", "", 1);
	}

	@Test
	public void filtersKeepTheHeadersOfStoresAndGroupsWithItems() {
		List list = new List();
		// The ratings mark row kinds as the expected rows show: s a store, n its ad, cellfire a
		// save-to-card row, b a group header, 5 an item.
		list.StoreId = "all";
		list.ListItems = new ArrayList<ListItem>(Arrays.asList(item("s", "A"), item("n", "A ad"),
				item("cellfire", "A cards"), item("b", "A meat"), item("5", "Steak"), item("s", "B"), item("n", "B ad"),
				item("s", "C"), item("n", "C ad"), item("b", "C bakery"), item("5", "Bread")));
		// restored as after turning the screen
		Bundle saved = new Bundle();
		// The list goes in under the key "mList", so setup(saved) restores it as after turning the
		// screen; listId 0 is passed alongside.
		saved.putSerializable("mList", list);
		GroceryListActivity activity = Robolectric.buildActivity(GroceryListActivity.class,
				new Intent().putExtra("listId", 0L)).setup(saved).get();
		idle();
		// Store B has no items, so shrink_4 drops B and its ad, while C keeps its rows because its
		// bakery group holds a five-star item.
		shadowOf(activity).clickMenuItem(R.id.shrink_4);
		assertEquals(Arrays.asList("A", "A ad", "A cards|Check Now", "A meat", "*****|Steak|$1.00|$0.00|0|-", "C", "C ad",
				"C bakery", "*****|Bread|$1.00|$0.00|0|-"), rows(list(activity)));

		// On the all-in-one list, a hit in the last group keeps only that group's header.
		activity = openStore(2);
		assertEquals(Arrays.asList("Kroger", "Kroger Weekly Ad", KROGER.get(2), "Bakery", KROGER.get(11)),
				search(activity, "bagels"));
	}

	@Test
	public void emailsCouponsAndTheWholeListFromExternalStorage() throws Exception {
		GroceryListActivity activity = openStore(0);
		// With storage unmounted, emailing stops at an alert before anything is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(activity).clickMenuItem(R.id.menu_email_list);
		assertEquals("Cannot email without the sdcard mounted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted but with nothing selected, both email actions report that there is nothing to
		// send.
		shadowOf(activity).clickMenuItem(R.id.menu_email_coupons);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("There are not any coupons to email."));
		shadowOf(activity).clickMenuItem(R.id.menu_email_list);
		assertEquals("There are not any items to email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Chicken has a coupon and pork has none: the coupon email holds the chicken coupon as a
		// link plus the weekly ad link but no pork, while the list email has both items and leaves
		// out the unselected bagels.
		add(activity, 4, 1);
		add(activity, 6, 1);
		shadowOf(activity).clickMenuItem(R.id.menu_email_coupons);
		String coupons = new String(Files.readAllBytes(sent(activity).toPath()));
		assertTrue(coupons.contains("<p>$1.00 off <a href=\"http://coupons.listapp.example/chicken\">printable coupon</a></p>"));
		assertTrue(!coupons.contains("Pork"));
		assertTrue(coupons.contains("http://ads.listapp.example/weekly-deals"));

		shadowOf(activity).clickMenuItem(R.id.menu_email_list);
		String list = new String(Files.readAllBytes(sent(activity).toPath()));
		// Each list row is a table row starting with the quantity, then the rating in red.
		assertTrue(list.contains("<td>1</td><td style=\"color:red;\">*****</td><td>Boneless Chicken Breast, per lb</td>"));
		assertTrue(list.contains("<td>Pork Chops, per lb</td>"));
		assertTrue(!list.contains("Bagels"));
	}

	static File sent(Activity activity) {
		// Emails go out through a chooser wrapping a send intent whose stream URI points at the
		// written file; this unwraps it.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void saveToCardRowOpensTheMerchantsPage() {
		GroceryListActivity activity = openStore(0);
		// Row 2 is the save-to-card row; its Check Now button opens CellFireActivity, whose loaded
		// URL ends with the store's merchant id parameter.
		row(list(activity), 2).findViewById(R.id.checkNowButton).performClick();
		CellFireActivity cellFire = startNext(activity, CellFireActivity.class);
		String url = shadowOf((WebView) cellFire.findViewById(R.id.WebView)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&cfm_merchantId=kroger"));
	}
}
