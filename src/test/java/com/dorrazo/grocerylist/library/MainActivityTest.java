package com.dorrazo.grocerylist.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrazo.grocerylist.library.data.List;
import com.dorrazo.grocerylist.library.data.ListItem;
import com.dorrazo.grocerylist.library.data.ListItemRepository;
import com.dorrazo.grocerylist.library.data.ListRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainActivityTest extends AppTest {

	static final String PREFERENCES = "com.dorrazo.com.grocerylist";

	static MainActivity startMain() {
		return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	static void setPreference(String key, Object value) {
		android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	static long saveList(String title, int type) {
		List list = new List();
		list.StoreId = "kroger";
		list.StateId = "";
		list.Title = title;
		list.Type = type;
		long id = new ListRepository(RuntimeEnvironment.getApplication()).insert(list);
		ListItem item = new ListItem("5", "Milk", "$1", "", 1);
		item.ListId = id;
		item.Checked = true;
		new ListItemRepository(RuntimeEnvironment.getApplication()).insert(item);
		return id;
	}

	@Test
	public void startShowsSavedListsNewestFirstAndTheFreeButtons() {
		MainActivity activity = startMain();
		TextView empty = (TextView) activity.findViewById(R.id.emptyList);
		assertEquals("Press Create New List to add a grocery list.", empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
		activity.finish();

		saveList("Older", List.GROCERY_LIST);
		saveList("Newer", List.COUPON_LIST);
		activity = startMain();
		assertEquals(Arrays.asList("Newer|Delete", "Older|Delete"),
				rows((ListView) activity.findViewById(R.id.savedListsListView)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.like_appButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dislike_appButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.feedbackButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.shareInStoreButton).getVisibility());
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
	}

	@Test
	public void proShowsFeedbackAndShareAndNoAd() {
		setPreference("promoProfessional", true);
		MainActivity activity = startMain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.feedbackButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shareInStoreButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.like_appButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.promoButton).getVisibility());
		assertEquals("", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

		activity.findViewById(R.id.feedbackButton).performClick();
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals("Grocery Smarts App Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.findViewById(R.id.shareInStoreButton).performClick();
		ShareActivity share = startNext(activity, ShareActivity.class);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://market.android.com/details?id=com.dorrazo.grocerylist"));
		assertTrue(share.isFinishing());
	}

	@Test
	public void backOnTheMainScreenClearsTheStateCache() {
		MainActivity activity = startMain();
		assertNotNull(Global.States);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(Global.States);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startupMessageShowsForTheLastStateWithAPageOnly() {
		setPreference("lastState", "TX");
		startMain();
		assertNull(ShadowDialog.getLatestDialog());

		setPreference("lastState", "GA");
		startMain();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("https://www.listapp.example/mobile/android/startupmessage/ga.html",
				shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
		dialog.findViewById(R.id.skipButton).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void startPreloadsTheBackendsStates() {
		startMain();
		assertEquals(3, Global.States.size());
		assertEquals("Georgia", Global.States.get(0).State);
		assertEquals("Searchable Coupon List", Global.States.get(0).Stores.get(3).Name);
	}

	@Test
	public void savedListsOpenByTypeAndAreRenamedAndDeleted() {
		long grocery = saveList("Groceries", List.GROCERY_LIST);
		long coupons = saveList("Coupons", List.COUPON_LIST);
		MainActivity activity = startMain();
		ListView lists = (ListView) activity.findViewById(R.id.savedListsListView);

		lists.performItemClick(lists, 0, coupons);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(CouponListActivity.class, classOf(open));
		assertEquals(coupons, open.getLongExtra("listId", 0));
		lists.performItemClick(lists, 1, grocery);
		open = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroceryListActivity.class, classOf(open));
		assertEquals(grocery, open.getLongExtra("listId", 0));

		activity.onContextItemSelected(contextItem(1, 1));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Weekly");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Weekly", new ListRepository(activity).get(grocery).Title);

		activity.onContextItemSelected(contextItem(0, 0));
		idle();
		assertEquals(0, new ListRepository(activity).get(coupons).Id);
		assertEquals(0, new ListItemRepository(activity).list(coupons).size());
		assertEquals(Arrays.asList("Weekly|Delete"), rows(lists));

		lists.getAdapter().getView(0, null, lists).findViewById(R.id.editButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, new ListRepository(activity).list().size());
		assertEquals(0, lists.getAdapter().getCount());
	}

	static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void optionsOpensHelp() {
		MainActivity activity = startMain();
		activity.findViewById(R.id.optionsButton).performClick();
		HelpActivity help = startNext(activity, HelpActivity.class);
		assertTrue(text(help.getWindow().getDecorView()).contains("Ratings: *****"));
		help.findViewById(R.id.backButton).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void likeDialogRatesSharesAndEmailsAndDislikeEmails() {
		MainActivity activity = startMain();
		activity.findViewById(R.id.like_appButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://market.android.com/details?id=com.dorrazo.grocerylist", rate.getDataString());

		activity.findViewById(R.id.like_appButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(ShareActivity.class, nextStarted(activity));

		activity.findViewById(R.id.like_appButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Grocery Smarts: I love this app",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

		activity.findViewById(R.id.dislike_appButton).performClick();
		Intent dislike = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, dislike.getAction());
		assertEquals("Grocery Smarts: This app needs work", dislike.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void promoButtonSendsTheEmailAndToastsTheAnswer() {
		MainActivity activity = startMain();
		activity.findViewById(R.id.promoButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("shopper@mail.example");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("No promotion is open for shopper@mail.example at this time.", ShadowToast.getTextOfLatestToast());
		assertNull(activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("promotionID", null));
	}
}
