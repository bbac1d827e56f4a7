/*
 * Shows a checkable list of coupons and lets the user search it, filter it to checked entries,
 * email it, add notes and save it. The list comes either from a saved list in the local
 * repositories or, for a new list, from a remote XML feed picked by region. In onCreate two
 * background tasks start: one fills mList and mAllListItems and then calls CreateList on the UI
 * thread to attach the adapter and enable the header buttons, and the other fetches the ads that
 * sendEmail appends. mAllListItems is the full master list, while mList.ListItems is the view the
 * adapter reads. search and shrinkToggle rebuild that view from a shallow clone of the master, so
 * a check mark set on a shared ListItem shows in both lists. mHasSaved records whether checks have
 * changed since the last load or save, and it decides whether leaving asks to save first.
 */
package com.dorrazo.grocerylist.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorrazo.grocerylist.library.data.Ad;
import com.dorrazo.grocerylist.library.data.List;
import com.dorrazo.grocerylist.library.data.ListItem;
import com.dorrazo.grocerylist.library.data.ListItemRepository;
import com.dorrazo.grocerylist.library.data.ListRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class CouponListActivity extends TrackedActivity {

	private String printablePath = "http://shoplist.example/dev/printables_output_with_pref/lib/printablesOutput_xml.php";
	/**
	 * mRegion is appended to this path as it stands, with no encoding.
	 */
	private String newspaperPath = "http://shoplist.example/dev/integrated_output/lib/integratedOutput_xml.php?region=";
	private String mRegion;
	private ListItemRepository mListItemRepository;
	private ListRepository mListRepository;
	private Button mBackButton;
	private Button mOptionsButton;
	private ImageButton mSearchButton;
	private EditText mSearchText;	
	private LinearLayout mSearchLayout;
	private ProgressDialog mProgressDialog;
	/**
	 * True while search results are shown; onBackPressed then restores the list instead of
	 * leaving.
	 */
	private boolean mSearchShrink = false;
	private PageAdapter mPageAdapter;
	private ListView mCouponListView;
	private RelativeLayout mProgressView;
	private TextView mEmptyTextView;
	private RelativeLayout mHeaderLayout;
	private ArrayList<ListItem> mAllListItems;
	private AdView adView;
	private IApplication mApplication;
	private ArrayList<Ad> mAds;
	/**
	 * True when only checked coupons are shown; it also picks the shrink menu item's title.
	 */
	private boolean mShrink = false;
	/**
	 * Set by the load task when the feed read throws, and shown in the empty view by CreateList.
	 */
	private String mErrorMessage = "";
	/**
	 * Set only by saveListAndClose, so that SaveCouponListTask finishes the activity once writing
	 * is done.
	 */
	private boolean mQuit = false;  
	/**
	 * A positive id reopens a saved list; any other value builds a new list from the feed.
	 */
	private long mListId;
	private List mList;
	
	/**
	 * Starts false, so backing out of a new list always prompts to save. It becomes true after
	 * loading a saved list or after a save, and any checkbox click clears it.
	 */
	private boolean mHasSaved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_list);
		
		mProgressView = (RelativeLayout) findViewById(R.id.progressLayout);
		mOptionsButton = (Button)findViewById(R.id.optionsButton);
		mOptionsButton.setOnClickListener(mOptionsListener);
		mBackButton = (Button)findViewById(R.id.backButton);
		mBackButton.setOnClickListener(mBackButtonListener);
		
		mApplication = (IApplication) getApplication();
		
		// Ads are requested only outside the "pro" build; there adView stays null, which onDestroy
		// checks for.
		if(!mApplication.getBuildVersion().equals("pro")){
			adView = (AdView)findViewById(R.id.adView);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			
		    adView.loadAd(adRequest);
		}
		
		Bundle bundle = getIntent().getExtras();
		// An empty region later selects the printable feed instead of the regional one.
		mRegion = bundle.getString("region");
		mListId = bundle.getLong("listId");
		mListItemRepository = new ListItemRepository(this);
		mListRepository = new ListRepository(this);
		
		mSearchButton = (ImageButton)findViewById(R.id.searchButton);
		mSearchButton.setOnClickListener(this.mSearchListener);
		
		// The header buttons stay disabled until CreateList runs, because their handlers read
		// mList and the adapter, which only exist after loading.
		mBackButton.setEnabled(false);
		mOptionsButton.setEnabled(false);
		mSearchButton.setEnabled(false);
		
		mHeaderLayout = (RelativeLayout)findViewById(R.id.headerLayout);
		
		mSearchLayout = (LinearLayout)findViewById(R.id.searchLayout);
		mSearchText = (EditText)findViewById(R.id.searchEditText);
		mSearchText.setHint("");
		
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the keyboard's search action this hides the search bar, brings back the
                // header, hides the keyboard and filters. Returning false leaves the editor's
                // default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                	mSearchLayout.setVisibility(View.GONE);
                	mHeaderLayout.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
					search(mSearchText.getText().toString());
				}
				return false;
			}			
		});

		mCouponListView = (ListView)findViewById(R.id.couponListView);
		mEmptyTextView = (TextView)findViewById(R.id.emptyTextView);
		// The ListView swaps in this view whenever the adapter count is zero; search and
		// shrinkToggle only change its text.
		mCouponListView.setEmptyView(mEmptyTextView);
		
		CouponListTask task = new CouponListTask();
		task.execute();
		
		GetEmailAdsTask emailTask = new GetEmailAdsTask();
		emailTask.execute();
	}
		
	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the new intent makes later getIntent calls see it. handleIntent searches only
		// once the master list exists.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onDestroy() {
	  if (adView != null) {
	    adView.destroy();
	  }
	  super.onDestroy();
	}	

    /**
     * Every search starts again from a clone of the master list, so one search never narrows the
     * result of the previous one. Tags are stripped with a non-greedy regex before a
     * case-insensitive substring match under Locale.US. For example, "<b>Save $1</b> on Milk"
     * becomes "Save $1 on Milk", and the term "milk" keeps it.
     */
    private void search(final String searchTerm){
    	
    	ArrayList<ListItem> removelist = new ArrayList<ListItem>();
    	
    	// The clone is shallow, so checking an item in the results changes the same object that
    	// sits in the master list.
    	mList.ListItems = (ArrayList<ListItem>)mAllListItems.clone();
    	
    	for(int i=0;i<mList.ListItems.size();i++){
    		ListItem couponItem = mList.ListItems.get(i);
    		String couponText = couponItem.AdditionalSavings.replaceAll("\\<.*?>","");
    		if(couponText.toLowerCase(Locale.US).indexOf(searchTerm.toLowerCase(Locale.US)) < 0){
    			removelist.add(couponItem);
    		}
    	}
    	
    	mSearchShrink = true;
    	// Matches are collected first and removed afterwards, so the loop's indexes never shift
    	// while it walks the list.
    	mList.ListItems.removeAll(removelist);
    	
    	if(mList.ListItems.size() == 0){
        	mEmptyTextView.setText("No Results Found");
        }
    	
    	mPageAdapter.notifyDataSetChanged();
    }
    
	private void handleIntent(Intent intent){
		// Search intents that arrive before loading finishes are ignored.
		if(Intent.ACTION_SEARCH.equals(intent.getAction()) && mAllListItems != null){
	   		 String query = intent.getStringExtra(SearchManager.QUERY);
	   		 search(query);
		}
	}
	    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title names the mode that tapping the item switches to.
		MenuItem item = menu.findItem(R.id.menu_shrink);
    	if(mShrink)
			item.setTitle("Show All Coupons");
		else
			item.setTitle("Show Checked Only");
		
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.coupon_menu, menu);
      return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	if(item.getItemId() == R.id.menu_email){
    		// Emails the visible list, so an active search or the checked-only view limits what is
    		// sent.
    		sendEmail(mList.ListItems);
    	}else if(item.getItemId() == R.id.menu_shrink && mAllListItems != null){
    		mShrink = !mShrink;
    		shrinkToggle();
    	}else if(item.getItemId() == R.id.menu_new_list){
    		// Starting over opens the state picker and finishes without any save prompt.
    		startActivity(new Intent(this, StateListActivity.class));

    		finish();
    	}else if(item.getItemId() == R.id.menu_refresh_list && mAllListItems != null){
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("ARE YOU SURE...");
            alert.setMessage("You might want to Save or Email your list before you UnCheck all your selections");
            alert.setPositiveButton("Uncheck All",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// Unchecks items in the master list; resetting mShrink and calling
                	// shrinkToggle then rebuilds the full view and redraws it.
                	for(ListItem listItem : mAllListItems){
                		listItem.Checked = false;
            		}
                	
                	mShrink = false;
                	shrinkToggle();
                }
            });

            alert.setNegativeButton("Go Back",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// do nothing
                }
            });
            alert.show();
    	}else if(item.getItemId() == R.id.menu_add_notes){
   			// Request code 1 is matched in onActivityResult; the notes go out and come back under
   			// the "notes" key.
   			startActivityForResult(new Intent(this, NotesActivity.class).putExtra("notes", mList.Notes), 1);
    	}else if(item.getItemId() == R.id.menu_help){
    		startActivity(new Intent(this, HelpActivity.class));
    	}else if(item.getItemId() == R.id.menu_save){
    		saveList();
    	}
    	return true;
    }
	
    /**
     * Both branches rebuild from a master clone and clear mSearchShrink, so switching mode also
     * drops any search filter. In checked-only mode, items whose Checked is false are removed.
     */
    private void shrinkToggle() {
    	if(mShrink){

        	mList.ListItems = (ArrayList<ListItem>)mAllListItems.clone();
        	
        	ArrayList<ListItem> removelist = new ArrayList<ListItem>();
    		
        	for(int i=0;i<mList.ListItems.size();i++){
        		ListItem couponItem = mList.ListItems.get(i);
        		if(couponItem.Checked == false)
        		{
        			removelist.add(couponItem);
        		}
        	}
        	
        	mList.ListItems.removeAll(removelist);
        	
        	if(mList.ListItems.size() == 0){
            	mEmptyTextView.setText("No Checked Items");
            }
        	
        	mPageAdapter.notifyDataSetChanged();
        	mSearchShrink = false;
		}else {
			mList.ListItems = (ArrayList<ListItem>)mAllListItems.clone();
			mPageAdapter.notifyDataSetChanged();
			mSearchShrink = false;	        				
		}
	}
        
	/**
	 * While search results are shown, back restores the current mode's list and stays. Otherwise
	 * it asks to save when mHasSaved is false, or just finishes.
	 */
	public void onBackPressed() {
		if(mSearchShrink){
			shrinkToggle();
		}
		else
		{
			if(mHasSaved == false){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
	            alert.setMessage("The list has changed, would you like to save it?");
	            alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// The activity closes only after the save task completes. If nothing is
	                	// checked, an error is shown and the activity stays open.
	                	saveListAndClose();
	                }
	            });
	
	            alert.setNegativeButton("No",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	finish();
	                }
	            });
	            alert.show();						
			}else
			{
				finish();
			}
		}
	}

    private View.OnClickListener mOptionsListener = new View.OnClickListener() {

		public void onClick(View v) {
			openOptionsMenu();
		}
    };
    
    /**
     * The header back button goes through onBackPressed, so it gets the same search and save
     * handling.
     */
    private View.OnClickListener mBackButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			onBackPressed();
		}
    };    
    
    private View.OnClickListener mSearchListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			// A saved list (Id above zero) asks whether to search within it or start over; a new
			// list opens the search bar directly.
			if(mList.Id > 0){
				AlertDialog.Builder alert = new AlertDialog.Builder(CouponListActivity.this);
	            alert.setMessage("Search What...");
	            alert.setPositiveButton("Within This Saved List ",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mSearchLayout.setVisibility(View.VISIBLE);
	                	mHeaderLayout.setVisibility(View.GONE);
	                	// After 200 ms a synthetic down and up touch is sent to the field, so it
	                	// takes focus once the layout has switched.
	                	new Handler().postDelayed(new Runnable() {  // Opens the keyboard
	                		public void run() {
	                			mSearchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	                			mSearchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	                		}
	                	}, 200);
	                }
	            });
	            
	            alert.setNegativeButton("Start Over and Search All",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	startActivity(new Intent(CouponListActivity.this, StateListActivity.class));
	                	finish();
	                }
	            });
	            alert.show();
			}
			else
			{
				mSearchLayout.setVisibility(View.VISIBLE);
            	mHeaderLayout.setVisibility(View.GONE);					
            	new Handler().postDelayed(new Runnable() {  // Opens the keyboard
            		public void run() {
            			mSearchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            			mSearchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            		}
            	}, 200);				
			}
			
		}
    };
    
	/**
	 * Writes an HTML page to couponslist.html at the root of external storage, overwriting it each
	 * call. The page holds each checked item's AdditionalSavings followed by the ad links. The
	 * file is then offered through an ACTION_SEND chooser as a stream attachment, and each failure
	 * path shows a popup.
	 */
	private boolean sendEmail(ArrayList<ListItem> items) {
		boolean returnValue = true;
		
		if(items != null && items.size() > 0){
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				 try {
					 String couponFile = "couponslist.html";
					 
					 File coupon = new File(Environment.getExternalStorageDirectory(), couponFile);
					 FileOutputStream fos = new FileOutputStream(coupon);
					 
					 StringBuilder emailString = new StringBuilder();
					 emailString.append("<html><head></head><body>");
					 int couponCount = 0;
					 // The file is written even when none of the items are checked; couponCount
					 // only decides whether it is sent.
					 for(ListItem listItem : items){
						if(listItem.Checked){
							emailString.append("<p>" + listItem.AdditionalSavings + "</p>");
							couponCount++;
						}
					 }
					 
					 // mAds stays null until GetEmailAdsTask succeeds, and the ads are skipped
					 // while it is null.
					 if(mAds != null){
						 for(Ad ad : mAds){
							 emailString.append("<p><a href=\"" + ad.WebsitePath + "\"><img src=\"" + ad.ImagePath + "\" /></a></p>");
						 }
					 }
					  
					 emailString.append("</body></html>");
					 
					 // The finally block closes the stream even if the write throws, and that
					 // IOException then reaches the outer catch.
					 try {
						 fos.write(emailString.toString().getBytes());
						 fos.flush();
					 } finally {
						 fos.close();
					 }
					 if(couponCount > 0){
						 returnValue = true;
						 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						 emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Grocery Coupons");
						 emailIntent.setType("text/html");
						 emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(coupon));
						 startActivity(Intent.createChooser(emailIntent, "Email:"));

					 }else{
						 errorPopUp("You do not have any coupons checked, go back and check at least 1 coupon to use this feature .....");
					 }
					 
				 }catch(IOException ioEx){
					 errorPopUp("There was a problem accessing storage");
				 }catch (Exception ex) {
					 String s = ex.getMessage();
					 errorPopUp(s);
				 }
			}
			else {
				errorPopUp("Cannot email without the sdcard mounted");
			}
		}else{
			 errorPopUp("You do not have any coupons checked, go back and check at least 1 coupon to use this feature .....");
		}
		
		return returnValue;
	}
	
    /**
     * The OK button only dismisses the dialog.
     */
    private void errorPopUp(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();    	
	}

	/**
	 * Counts checks across the whole master list, not the filtered view, and requires at least
	 * one. The title prompt is prefilled with the current title.
	 */
	public void saveListAndClose() {
	
		int count = 0;
		
		if(mAllListItems != null && mAllListItems.size() > 0){
	    	for(ListItem lItem : mAllListItems){
	    		if(lItem.Checked){
	    			count++;
	    		}
	    	}
		}
		
    	if(count > 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText text = new EditText(this);
			text.setWidth(300);
			text.setText(mList.Title);
			alert.setMessage("Save As");
			alert.setView(text);
			alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mList.Title = text.getText().toString();
					SaveCouponListTask task = new SaveCouponListTask();
					mQuit = true;
					// The progress dialog is indeterminate and not cancelable; SaveCouponListTask
					// dismisses it in onPostExecute.
					mProgressDialog = ProgressDialog.show(CouponListActivity.this, "Saving List", "Please wait...", true, false);
					task.execute();
				}
			});
			
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});
			alert.show();
		}else{
	        errorPopUp("You do not have any coupons checked, go back and check at least 1 coupon to use this feature .....");
		}
    }	

	/**
	 * Same flow as saveListAndClose but without setting mQuit, so the activity stays open after
	 * saving.
	 */
	public void saveList() {
	
		int count = 0;
		
		if(mAllListItems != null && mAllListItems.size() > 0){
	    	for(ListItem lItem : mAllListItems){
	    		if(lItem.Checked){
	    			count++;
	    		}
	    	}
		}
		
    	if(count > 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText text = new EditText(this);
			text.setWidth(300);
			text.setText(mList.Title);
			alert.setMessage("Save As");
			alert.setView(text);
			alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mList.Title = text.getText().toString();
					SaveCouponListTask task = new SaveCouponListTask();
					mProgressDialog = ProgressDialog.show(CouponListActivity.this, "Saving List", "Please wait...", true, false);
					task.execute();
				}
			});
			
			alert.setNegativeButton("Don't Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});
			alert.show();
		}else{
	        errorPopUp("You do not have any coupons checked, go back and check at least 1 coupon to use this feature .....");
		}
    }
	
	/**
	 * Runs on the UI thread after loading. A null master list, as left by a failed feed read,
	 * shows mErrorMessage and enables only back so the user can leave.
	 */
	public void CreateList() {

		if(mAllListItems == null){
			mBackButton.setEnabled(true);
        	mEmptyTextView.setText(mErrorMessage);
			mProgressView.setVisibility(View.GONE);
			mCouponListView.setVisibility(View.GONE);
			mEmptyTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			// The adapter reads mList.ListItems on every call, so reassigning that field shows up
			// after notifyDataSetChanged.
			mPageAdapter = new PageAdapter(this);

			mCouponListView.setAdapter(mPageAdapter);
			
			mCouponListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				// Row clicks do nothing here; checking goes through each row's checkbox.
				public void onItemClick(AdapterView parent, View v, int position, long id) {
				}
				
			});
			
			mBackButton.setEnabled(true);
        	mOptionsButton.setEnabled(true);
	        mSearchButton.setEnabled(true);
			mProgressView.setVisibility(View.GONE);
			mCouponListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Serves rows straight from mList.ListItems rather than from its own copy.
	 */
	public class PageAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private Context mContext;
		
		public PageAdapter(Context context) {
			this.mContext = context;
			this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			return mList.ListItems.size();
		}

		public Object getItem(int position) {
			return mList.ListItems.get(position);
		}

		public long getItemId(int position) {
			// Ids are positions, so they change whenever the filter changes.
			return position;
		}

		/**
		 * Recycled views can only be ListItemView, since this adapter creates no other type;
		 * rebinding resets the text and the checkbox.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            ListItem couponListItem = mList.ListItems.get(position);
            ListItemView listItemView;
            if (convertView == null) {
            	listItemView = new ListItemView(mContext, couponListItem);
            } else {
            	listItemView = (ListItemView) convertView;
            	listItemView.setCouponItem(couponListItem);
            }
            return listItemView;
		}
	}
	
	/**
	 * Holds the bound ListItem, so a checkbox click changes that shared object rather than a copy.
	 */
	private class ListItemView extends LinearLayout {
		ListItem mCouponListItem;
		TextView mCouponTextView;
		CheckBox mCheckbox;
		
		public ListItemView(Context context, ListItem couponListItem) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.coupon_list_item, this, true);
			mCouponTextView = (TextView) findViewById(R.id.couponDescriptionTextView);
			mCouponTextView.setMovementMethod(CouponLinkMovementMethod.getInstance());
			mCheckbox = (CheckBox) findViewById(R.id.couponCheckbox);
			mCheckbox.setOnClickListener(clickListener);
			setCouponItem(couponListItem);
		}
		
		public void setCouponItem(ListItem couponListItem) {
			mCouponListItem = couponListItem;
	        // AdditionalSavings holds markup, which is rendered rather than shown raw.
	        mCouponTextView.setText(Html.fromHtml(couponListItem.AdditionalSavings));
	        mCheckbox.setChecked(couponListItem.Checked);
		}
		
		private OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the model first and sets the box from it so the two stay in sync. Because
				// the item is shared with the master list, a later save sees the change.
				mCouponListItem.Checked = !mCouponListItem.Checked;
		        mCheckbox.setChecked(mCouponListItem.Checked);
		        mHasSaved = false;
			}
		};		
	}
	
	/**
	 * doInBackground sets the activity's fields off the UI thread; onPostExecute then calls
	 * CreateList on the UI thread.
	 */
	private class CouponListTask extends AsyncTask<Void, Void, Void>{
		protected Void doInBackground(Void... params) {
			if(mListId > 0){
				mHasSaved = true;
				mList = mListRepository.get(mListId);
		    	mAllListItems = mListItemRepository.list(mListId);
		    	// The visible list begins as a full copy of the saved items.
		    	mList.ListItems = (ArrayList<ListItem>)mAllListItems.clone();
			}
			else
			{
				mList = new List();
				mList.Title = "Coupon List " + DateFormat.getDateInstance().format(new Date());
				mList.Type = List.COUPON_LIST;
				
				try{
					// An empty region reads the printable feed; a non-empty one reads the regional
					// feed with the region appended.
					if(mRegion.length() > 0){
						mList.ListItems = XMLOperation.readXMLFile(newspaperPath + mRegion);
					}else{
						mList.ListItems = XMLOperation.readXMLFile(printablePath);
					}
					
			    	// Reached only when the read succeeds. On any exception mAllListItems stays
			    	// null, and CreateList treats that as a failure.
			    	mAllListItems = (ArrayList<ListItem>)mList.ListItems.clone();
				}catch (SocketTimeoutException e){
					mErrorMessage = "Connection to the list has timed out. Try again later.";
		    	}catch (IOException e){
		    		mErrorMessage = "Cannot connect to the web host. Check your data connection and try again.";
		    	}catch (XmlPullParserException e){
		    		mErrorMessage = e.getMessage();
		    	}catch(Exception ex){
		    		mErrorMessage = ex.getMessage();
		    	}
			}
			return null;	
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CreateList();
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case(1): {
				// Only request code 1 with RESULT_OK stores the notes, in mList, which the save
				// task passes to the repository.
				if(resultCode == Activity.RESULT_OK) {
					mList.Notes = data.getStringExtra("notes");
				}
			}
		}
	}
	
	private class GetEmailAdsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected synchronized Void doInBackground(Void... params) {
			String adUri = "http://www.shoplist.example/mobile/android/email.php";
	    	try{
	    		// Any failure leaves mAds unchanged, and sendEmail then adds no ads.
	    		mAds = XMLOperation.getAdJson(adUri);
	    	}catch(Exception ex){

	    	}
	    	return null;
		}
	}
	
	private class SaveCouponListTask extends AsyncTask<Void, Void, Void>{

		protected Void doInBackground(Void... params) {
			
			// An existing list is updated and its items reconciled. Unchecked items that have an
			// id are deleted, checked items with an id are updated, and other checked items are
			// inserted under this list.
			if(mList.Id > 0){
				mListRepository.update(mList);
				
				for(ListItem item : mAllListItems){
					if(!item.Checked){
						if(item.Id > 0){
							mListItemRepository.delete(item.Id);
							// Resetting the id sends the item down the insert path if it is
							// checked again before a later save.
							item.Id = 0;
						}
					}
					else
					{
						if(item.Id > 0){
							mListItemRepository.update(item);
						}
						else
						{
							item.ListId = mList.Id;
							mListItemRepository.insert(item);
						}
					}
				}
				
			}else
			{	
				// A new list is stored with an empty state id and the region as its store id.
				mList.StateId = "";
				mList.StoreId = mRegion;
				
				long id = mListRepository.insert(mList);
				for(ListItem item : mAllListItems){	
					// Every item gets the new list id, but only checked items are inserted.
					item.ListId = id;
					if(item.Checked)
						mListItemRepository.insert(item);
				}
			}		
			return null;
		}
		
		/**
		 * Runs on the UI thread: it marks the list saved, dismisses any progress dialog and
		 * finishes if mQuit was set.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHasSaved = true;
            if(mProgressDialog != null){
            	if(mProgressDialog.isShowing()){
            		mProgressDialog.dismiss();
            	}
            	
            	mProgressDialog = null;
            }
			
			if(mQuit){
				finish();
			}
		}
	}
}
