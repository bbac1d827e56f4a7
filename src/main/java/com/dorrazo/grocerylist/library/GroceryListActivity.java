/*
 * Shows one grocery list as a scrollable page and lets the user change quantities, filter or
 * search rows, add notes, save, and email coupons or the whole list. The list comes from the local
 * repositories when the intent carries a list id above zero; otherwise it is downloaded for the
 * chosen state and store. RetrieveGroceryListTask fills the shared mList off the UI thread, and
 * its onPostExecute calls GenerateGroceryList, which builds PageAdapter over mShrunkListItems.
 * mShrunkListItems is a shallow copy of mList.ListItems that every filter rebuilds and then trims
 * with shrinkList. Because both lists hold the same ListItem objects, a quantity change in one row
 * is seen by mList, by the running total and by SaveGroceryListTask, which updates, deletes or
 * inserts items according to membership in mShrunkListItems.
 */
package com.dorrazo.grocerylist.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dorrazo.grocerylist.library.data.Ad;
import com.dorrazo.grocerylist.library.data.List;
import com.dorrazo.grocerylist.library.data.ListItem;
import com.dorrazo.grocerylist.library.data.ListItemRepository;
import com.dorrazo.grocerylist.library.data.ListRepository;
import com.dorrazo.grocerylist.library.data.State;
import com.dorrazo.grocerylist.library.data.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds list state shared by the inner tasks, row views and adapter; each row reads its ListItem
 * from mShrunkListItems by position, so whenever that list is replaced the adapter must be
 * notified in the same step.
 */
public class GroceryListActivity extends TrackedActivity {
	private TextView mEmptyView;
	private ListView mGroceryList;
	private View mFooterView;
	private PageAdapter mPageAdapter;
	/**
	 * Rows the adapter currently shows; rebuilt as a clone of mList.ListItems and then filtered.
	 * It is also the set of items SaveGroceryListTask keeps when it updates or inserts.
	 */
	private ArrayList<ListItem> mShrunkListItems;
	private ProgressDialog mProgressDialog;
	private Button mOptionsButton;
	private Button mBackButton;
	/**
	 * Running sum of Price times Quantity over all of mList.ListItems; recomputed in
	 * GenerateGroceryList and then adjusted by one Price per add or subtract tap.
	 */
	private double mTotal = 0;
	private List mList;
	private Store mStore;
	private State mState;
	private int mStatePosition;
	private int mStorePosition;
	private AdView adView;
    InterstitialAd mInterstitial;
	/**
	 * Base request address; RetrieveGroceryListTask appends one store id or a "~"-joined set of
	 * ids, plus an optional listID parameter.
	 */
	private final String mListPath = "http://www.listhost.example/mobile/all/api/storesjson.php?store=";
	private final String mCellFireText = "Attention \u2013 This store has \"Save-to-Card\" coupons. "
			+ "Save the coupons you\u2019d like to use and they will automatically "
			+ "apply at checkout when you swipe your grocery store loyalty card.";
	/**
	 * Set by quantity edits, the notes menu and a successful download; cleared after a save. While
	 * true, back asks whether to save.
	 */
	private boolean mHasChanged = false;
	/**
	 * Filled by RetrieveGroceryListTask when a download fails, and shown in the empty view when no
	 * rows were loaded.
	 */
	private String mErrorMessage = "";
	private ListItemRepository mListItemRepository;
	private ListRepository mListRepository;
	/**
	 * Above zero means the list is read from the local repositories; otherwise it is downloaded
	 * using mState and mStorePosition.
	 */
	private long mListId;
	private IApplication mApplication;
	private EditText mSearchText;
	private TextView mItemAndSizeTextView;
	private LinearLayout mSearchLayout;
	private RelativeLayout mHeaderLayout;
	private ImageButton mSearchButton;
	private RelativeLayout mProgressLayout;
	private final int mCellFireVersion = 8;
	/**
	 * Tells SaveGroceryListTask to finish the activity once saving is done; only the
	 * save-and-close dialog sets it.
	 */
	private boolean mQuit = false;
	/**
	 * Filled in the background by GetEmailAdsTask; stays null if that request fails or hasn't
	 * finished, in which case emails carry no ad block.
	 */
	private ArrayList<Ad> mAds;
	/**
	 * True while the search box or a search result is showing; back then restores the full list
	 * instead of leaving.
	 */
	private boolean mSearchMode = false;
	
	/**
	 * Persists the list on a background thread. An existing list (Id above zero) is updated, and
	 * each of its items is updated if it is still in mShrunkListItems or deleted if not. A new
	 * list is inserted with an empty StateId, and only the shrunk items are inserted under the
	 * returned id. Example: after "Save Items With Quantity" drops a zero-quantity rated item from
	 * an existing list, that item is deleted from storage.
	 */
	private class SaveGroceryListTask extends AsyncTask<Void, Void, Void> {

		@Override
		synchronized protected Void doInBackground(Void... arg0) {
			
			if(mList.Id > 0) {
				// save list items
				mListRepository.update(mList);
				
				for(ListItem listItem : mList.ListItems) {
					// The membership test works because the clone is shallow: both lists hold the
					// very same ListItem objects.
					if(mShrunkListItems.contains(listItem)) {
						mListItemRepository.update(listItem);
					}
					else {
						mListItemRepository.delete(listItem.Id);
					}
				}
			}
			else {
				mList.StateId = "";
				
				long listId = mListRepository.insert(mList);
				mListItemRepository.insertAll(mShrunkListItems, listId);
			}
							
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the writes, so the list counts as saved and the progress
			// dialog opened by the save dialog is closed before the optional finish.
			mHasChanged = false;
			
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if(mQuit) {
				finish();
			}
		}
		
	}
	/**
	 * Fetches the ads appended to emailed coupons and lists; any exception is swallowed, and mAds
	 * is then left unassigned by this task.
	 */
	private class GetEmailAdsTask extends AsyncTask<Void, Void, Void> {
		@Override
		synchronized protected Void doInBackground(Void... arg0) {
			
			try {
				mAds = XMLOperation.getAdJson("http://www.listhost.example/mobile/android/email.php");			
			} catch (Exception e) {
				
			}
			
			
			return null;
		}
		
	}
	
	/**
	 * Masks the size bits of screenLayout and reports true for the large and xlarge size classes.
	 */
	public boolean isTablet(Context context) 
	{
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Tablets on API 11 and up get a black action bar with no title or icon, while other
        // devices drop the title bar; window features have to be requested before setContentView
        // below.
        if(isTablet(GroceryListActivity.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
			final ColorDrawable colorDrawable = new ColorDrawable();
	        
	        colorDrawable.setColor(Color.BLACK);
	        getActionBar().setBackgroundDrawable(colorDrawable);
	        
		}
        else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.grocerylist);            
                
        mApplication = (IApplication)getApplication();
        
        mProgressLayout = (RelativeLayout)findViewById(R.id.progressLayout);
        mGroceryList = (ListView)findViewById(R.id.groceryListView);
        mEmptyView = (TextView)findViewById(R.id.emptyTextView);
        mItemAndSizeTextView = (TextView)findViewById(R.id.itemAndSizeTextView);
        mGroceryList.setEmptyView(mEmptyView);
        mGroceryList.setItemsCanFocus(true);
        mGroceryList.setFastScrollEnabled(true);
        
        
                 
        mListItemRepository = new ListItemRepository(this);
        mListRepository = new ListRepository(this);
        
        // The starting intent must carry extras: listId, statePosition and storePosition select
        // either a stored list or a state and store from Global.States.
        Bundle b = getIntent().getExtras();
        mListId = b.getLong("listId");
        mStatePosition = b.getInt("statePosition");
        mStorePosition = b.getInt("storePosition");
        mOptionsButton = (Button)this.findViewById(R.id.optionsButton);
        
        if(mOptionsButton != null) {
        	mOptionsButton.setOnClickListener(mOptionsListener);
        }
        mBackButton = (Button)this.findViewById(R.id.backButton);
		mBackButton.setOnClickListener(mBackButtonListener);
		
		// On recreation the serialized list is reused when it still has items, so a rotation
		// neither re-downloads nor re-queries. Otherwise the list is fetched again, from storage
		// or from the network using the restored mState and store position.
		if(savedInstanceState != null) {
			
			mHasChanged = savedInstanceState.getBoolean("mHasChanged");
			mListId = savedInstanceState.getLong("mListId");
			mList = (List)savedInstanceState.getSerializable("mList");
			
			if (mList != null && mList.ListItems != null) {
		        mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
		        GenerateGroceryList();
			}
			else if(mListId > 0) {
				// retrieve the list from the database
				RetrieveGroceryListTask task = new RetrieveGroceryListTask();
				task.execute();
			}
			else {
				Log.v("state", "restarted");
				mStorePosition = savedInstanceState.getInt("mStorePosition");
				mState = (State)savedInstanceState.getSerializable("mState");
				// retrieve the list from the internet
				RetrieveGroceryListTask task = new RetrieveGroceryListTask();
				task.execute();
			}					
		}
		else {
			if(mListId > 0) {
				// retrieve the list from the database
				RetrieveGroceryListTask task = new RetrieveGroceryListTask();
				task.execute();
			}
			else {
				// For a fresh download, the task reads mState and mStorePosition, so both must be
				// set before it runs.
				mState = Global.States.get(mStatePosition);
				mStore = mState.Stores.get(mStorePosition);
				
				// Non-pro builds also load an interstitial for the all-stores list and show it as
				// soon as it loads; a failed load is ignored.
				if(!mApplication.getBuildVersion().equals("pro")) {
					RetrieveGroceryListTask task = new RetrieveGroceryListTask();
					task.execute();
					
					if(mStore.Id.equalsIgnoreCase("all")) {
	
	
	                mInterstitial = new InterstitialAd(this);
	                // Insert the Ad Unit ID
	                mInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	
	                AdRequest adRequest = new AdRequest.Builder().build();
	
	                mInterstitial.loadAd(adRequest);
	                mInterstitial.setAdListener(new AdListener() {
	                        public void onAdLoaded() {
	                                mInterstitial.show();
	                        }
	                        public void onAdFailedToLoad(int errorcode) {
	                        }
	                });	
						
					}
				}
				else {
					RetrieveGroceryListTask task = new RetrieveGroceryListTask();
					task.execute();
				}
				
	        }
		}        
        
        // Email ads are fetched on every creation, whichever list is shown.
        GetEmailAdsTask task = new GetEmailAdsTask();
        task.execute();
            
    	// Only non-pro builds load the banner; in pro builds adView stays null, which the
    	// lifecycle methods below check.
    	if(!mApplication.getBuildVersion().equals("pro")) {
    	    adView = (AdView)findViewById(R.id.adView);
    	    AdRequest adRequest = new AdRequest.Builder().build();
    	    adView.loadAd(adRequest);            
	    }
    }
    
    @Override
    public void onDestroy() {
    	// Releases the banner before the activity is destroyed; adView is null in pro builds.
    	if (adView != null) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	// The banner is paused before super.onPause and resumed after super.onResume.
    	if (adView != null) {
    		adView.pause();
    	}    		
    	super.onPause();	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (adView != null) {
    		adView.resume();
    	}
    }
    
	/**
	 * Builds the page once mList is loaded and runs on the UI thread. With items, it resets
	 * mShrunkListItems, creates the adapter, wires search for the all-stores list, adds a notes
	 * footer, shows the list and recomputes mTotal. With no list or no items, it hides the
	 * progress and shows mErrorMessage in the empty view. Both cases enable the back button.
	 */
	public void GenerateGroceryList() {
		
		if(mList != null && mList.ListItems != null && mList.ListItems.size() > 0) {
		
			mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
            mPageAdapter = new PageAdapter(this);  

            /*
             * set the search input stuff
             */
            mSearchButton = (ImageButton)findViewById(R.id.searchButton);
            // Search is offered only for the list whose StoreId is "all"; other lists hide the
            // button.
            if(mList.StoreId != null && mList.StoreId.equalsIgnoreCase("all")) {
            	mSearchButton.setVisibility(View.VISIBLE);
            	mSearchButton.setOnClickListener(mSearchListener);
            	
            	mHeaderLayout = (RelativeLayout)findViewById(R.id.headerLayout);
            	mSearchLayout = (LinearLayout)findViewById(R.id.searchLayout);
            	mSearchText = (EditText)findViewById(R.id.searchEditText);
            	mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// On the keyboard's search action, the header returns, the keyboard is
						// hidden and the full list is filtered afresh. "extreme" removes rows
						// rated 3 or 4 (type 1), and "free" removes rows rated 2 to 5 (type 4).
						// Any other text removes rated rows whose Item lacks that text, ignoring
						// case (type 3). Returning false leaves the event unconsumed.
						if(actionId == EditorInfo.IME_ACTION_SEARCH) {
							mSearchLayout.setVisibility(View.GONE);
			            	mHeaderLayout.setVisibility(View.VISIBLE);
			            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			            	imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			            	mItemAndSizeTextView.setText("Searched: " + mSearchText.getText());

			            	mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
			            	if(mSearchText.getText().toString().trim().equalsIgnoreCase("extreme")) {
			            		shrinkList(1, mShrunkListItems);
			            	}
			            	else if(mSearchText.getText().toString().trim().equalsIgnoreCase("free")) {
			            		shrinkList(4, mShrunkListItems);
			            	}
			            	else {
			            		shrinkList(3, mShrunkListItems);
			            	}
			            	mPageAdapter.notifyDataSetChanged();
			            	mSearchMode = true;
						}
						return false;
					}
				});
            }
            else {
            	mSearchButton.setVisibility(View.INVISIBLE);
            }

            
            // The footer is added before setAdapter; on older platform versions, adding a footer
            // after an adapter is set throws.
            if(mList.Notes != null && !mList.Notes.trim().equals("")) {
				mFooterView = getLayoutInflater().inflate(R.layout.notes_footer, null);
				final TextView notesText = (TextView)mFooterView.findViewById(R.id.notesText);
				
				notesText.setText(mList.Notes);
				
				mGroceryList.addFooterView(mFooterView);
			}

            mGroceryList.setAdapter(mPageAdapter);
            mProgressLayout.setVisibility(View.INVISIBLE);
            mGroceryList.setVisibility(View.VISIBLE);
            mOptionsButton.setEnabled(true);
            
            // Example: two items priced 1.50 with quantities 2 and 0 give a total of 3.00, shown
            // as $3.00.
            mTotal = 0;
            for(ListItem li : mList.ListItems) {
            	mTotal += li.Price * li.Quantity; 
            }
            setTotal();
            
		}
		else {
			mProgressLayout.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyView.setText(mErrorMessage);
		}
		mBackButton.setEnabled(true);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole list, with current quantities and notes, is stored so onCreate can rebuild the
        // page without fetching it again.
        outState.putBoolean("mHasChanged", mHasChanged);
        outState.putSerializable("mList", mList);
        outState.putSerializable("mState", mState);
        outState.putLong("mListId", mListId);
        outState.putSerializable("mStorePosition", mStorePosition);
        super.onSaveInstanceState(outState);
    }
    
	
	/**
	 * Formats mTotal as US currency, showing 0 in place of a negative total.
	 */
	public void setTotal() {
		final TextView totalView = (TextView)findViewById(R.id.totalTextView);
		totalView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(mTotal < 0 ? 0 : mTotal));
	}
	
	/**
	 * Opens a "Save As" dialog prefilled with the title. The full list is restored first, so "Save
	 * All" keeps every item. "Save Items With Quantity" first runs shrinkList type 2, which drops
	 * zero-quantity rated rows and any headers left empty. Both save buttons set mQuit, so the
	 * activity finishes after the background save; Cancel only closes the dialog.
	 */
	public void saveListAndClose() {
		mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
		if(mPageAdapter != null) {
			mPageAdapter.notifyDataSetChanged();
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		final EditText text = new EditText(this); 
		text.setWidth(300);
		text.setText(mList.Title);
		
		alert.setMessage("Save As");
		alert.setView(text);
		alert.setPositiveButton("Save All", new DialogInterface.OnClickListener() {  
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	mList.Title = text.getText().toString();

				SaveGroceryListTask task = new SaveGroceryListTask();
				mProgressDialog = ProgressDialog.show(GroceryListActivity.this,"Saving List", 
	            		 "Please wait...", true, false);
				mQuit = true;
				task.execute();
		     }  
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
		     public void onClick(DialogInterface dialog, int whichButton) {  
		   }  
		});
		
		alert.setNeutralButton("Save Items With Quantity", new DialogInterface.OnClickListener() {  
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	mList.Title = text.getText().toString();
		    	shrinkList(2, mShrunkListItems);
		    	if(mPageAdapter != null) {
		    		mPageAdapter.notifyDataSetChanged();
		    	}
				SaveGroceryListTask task = new SaveGroceryListTask();
				mProgressDialog = ProgressDialog.show(GroceryListActivity.this,"Saving List", 
	            		 "Please wait...", true, false);
				mQuit = true;
				task.execute();
		   }  
		});
		alert.show();
	}
	
    /**
     * Same dialog as saveListAndClose, but its single save button keeps all items and leaves the
     * activity open. The menu calls it only when the list has items, the case in which
     * GenerateGroceryList created mPageAdapter.
     */
    public void saveList() {
    	mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
    	mPageAdapter.notifyDataSetChanged();
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		final EditText text = new EditText(this); 
		text.setWidth(300);
		text.setText(mList.Title);
		
		alert.setMessage("Save As");
		alert.setView(text);
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {  
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	mList.Title = text.getText().toString();

				SaveGroceryListTask task = new SaveGroceryListTask();
				mProgressDialog = ProgressDialog.show(GroceryListActivity.this,"Saving List", 
	            		 "Please wait...", true, false);
				
				task.execute();
		     }  
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
		     public void onClick(DialogInterface dialog, int whichButton) {  
		   }  
		});
		alert.show();
    }
    
    @Override
    public void onBackPressed() {
    	// Back first leaves search mode, restoring the header and the full list. Otherwise,
    	// unsaved changes trigger a save prompt whose Yes goes through saveListAndClose. With no
    	// changes, the activity finishes.
    	if(mSearchMode) {
    		mSearchLayout.setVisibility(View.GONE);
        	mHeaderLayout.setVisibility(View.VISIBLE);
        	mItemAndSizeTextView.setText(R.string.item_and_size);

        	mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
        	mPageAdapter.notifyDataSetChanged();
        	mSearchMode = false;
    	}
    	else if(mHasChanged) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
    		alert.setMessage("The list has changed, would you like to save it?");
    		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
    		     public void onClick(DialogInterface dialog, int whichButton) {
    		    	 saveListAndClose();
    		     }  
    		});
    		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {  
    		     public void onClick(DialogInterface dialog, int whichButton) {
    		    	finish();
    		   }  
    		});
    		alert.show();
    	}
    	else {
    		finish();
    	}
    }
    /**
     * Swaps the header for the search box. After 200 ms it sends a synthetic touch down and up at
     * (0,0) to the text field, so the field reacts as if tapped once the box is laid out.
     */
    private OnClickListener mSearchListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mSearchLayout.setVisibility(View.VISIBLE);
        	mHeaderLayout.setVisibility(View.GONE);
        	mSearchMode = true;
            	
        	Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() {
			     public void run() {
			    	mSearchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
			    	mSearchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			     }
			}, 200); // take some time to open up
		}
	};
	/**
	 * The header's back button runs the same logic as the system back key.
	 */
	private OnClickListener mBackButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	private OnClickListener mOptionsListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			openOptionsMenu();
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		switch(requestCode) {
			case (1) :
				if (resultCode == GroceryListActivity.RESULT_OK) {
					mList.Notes = data.getStringExtra("notes");
					
					if(mFooterView != null) {
						final TextView notesText = (TextView)mFooterView.findViewById(R.id.notesText);						
						notesText.setText(mList.Notes);
					}
					else {
						mFooterView = getLayoutInflater().inflate(R.layout.notes_footer, null);
						final TextView notesText = (TextView)mFooterView.findViewById(R.id.notesText);						
						notesText.setText(mList.Notes);
						
						mGroceryList.addFooterView(mFooterView);
						mGroceryList.setAdapter(mPageAdapter);
					}
				}
			break;
		}
	}

	/**
	 * Inflates grocery_list_menu; returning true lets the menu be shown.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.grocery_list_menu, menu);
        
        return true;
	}
	
	/**
	 * Removes rows from groceryList in place, or returns false unchanged when mList or the list is
	 * null or empty. Rows that testRemove rejects for the given type are dropped, then headers
	 * left without items. A run of adjacent "b", "b5" or "n" rows forms one group header, and an
	 * "n" row that starts a group is never collected. An "s" row starts a store block. size counts
	 * item rows since the last header, and storeheaderCount counts them since the last store row.
	 */
	private boolean shrinkList(int type, ArrayList<ListItem> groceryList) {
		ArrayList<ListItem> removelist = new ArrayList<ListItem>();

		if(mList != null && groceryList != null && groceryList.size() > 0) {
			
			int storeheader = -1;
			int storeheaderCount = 0;
			int tempPosition = -1;
			int size = 0;
			int count = 0;
			boolean cellfire = false;
			ArrayList<ListItem> tempRemoveList = new ArrayList<ListItem>();
			
			// Example with type 0: [s A, b H, 5 x, 3 y] loses only y, because x keeps H and A
			// non-empty. With type 1, [s A, cellfire C, b H1, 3 y, b H2, 4 z] loses every row: y
			// and z fail the test, H1 goes when H2 starts with nothing counted, H2 goes at the
			// end, and A goes with C because no item followed A.
			for(count = 0; count < groceryList.size(); count++) {
				ListItem listItem = groceryList.get(count);
				if(testRemove(listItem, type)) {
					removelist.add(listItem);
				}
				else if(listItem.Rating.trim().toLowerCase(Locale.US).equals("b5") || listItem.Rating.trim().toLowerCase(Locale.US).equals("b") || listItem.Rating.trim().toLowerCase(Locale.US).equals("n")) {
					// A new header closes the previous group; if that group had no item rows and
					// isn't directly adjacent, its collected headers are removed.
					if(tempPosition > -1 && size == 0 && (count - tempPosition) > 1) {
						removelist.addAll(tempRemoveList);
					}
					// a header directly following the previous one belongs to the same group
					if(count - tempPosition == 1) {
						tempRemoveList.add(listItem);
					}
					else {
						// Starting a new group: an "n" header is not collected here, so it
						// survives even with no items beneath it.
						tempRemoveList = new ArrayList<ListItem>();
						if(!listItem.Rating.trim().toLowerCase(Locale.US).equals("n")) {
							tempRemoveList.add(listItem);
						}
					}
					size = 0;
					tempPosition = count;
				}
				else if(listItem.Rating.trim().toLowerCase(Locale.US).equals("s")) {
					// A store row closes the previous store block. An empty block loses its store
					// row and the row after it, plus a third row if a "cellfire" row was seen in
					// that block.
					if(storeheader > -1 && storeheaderCount == 0) {
						removelist.add(groceryList.get(storeheader));
						removelist.add(groceryList.get(storeheader + 1));
						if(cellfire) {
							removelist.add(groceryList.get(storeheader + 2));
						}
					}
					cellfire = false;
					storeheader = count;
					storeheaderCount = 0;
				}
				else if(listItem.Rating.trim().toLowerCase(Locale.US).equals("cellfire")) {
					cellfire = true;
				}
				else {
					size++;
					storeheaderCount++;
				}
			}
			
			// The last header group is checked after the loop, since no later header closes it.
			if(tempPosition > -1 && size == 0) {
				removelist.addAll(tempRemoveList);
			}

			// test for empty store header on the last grocery list
			if(storeheaderCount == 0) {
				// The final store block drops only its store row and the next row, each guarded so
				// an index past the end is skipped.
				if(groceryList.size() > storeheader && storeheader > -1) { 
					removelist.add(groceryList.get(storeheader));
				}
				if(groceryList.size() > storeheader + 1 && storeheader > -1) {
					removelist.add(groceryList.get(storeheader + 1));
				}
			}
			// removeAll drops every element equal to a collected row.
			groceryList.removeAll(removelist);
			return true;
		}
		return false;
	}
	

	
	/**
	 * Decides whether a row is dropped for a filter type. Type 0 removes rating "3"; type 1
	 * removes "3" and "4"; type 2 removes rows with quantity 0 rated 2, 3, 4, 5 or f. Type 3
	 * removes rows rated the same way whose Item lacks the search text, ignoring case. Type 4
	 * removes ratings 2 to 5 and keeps f. Header, store and "cellfire" rows never match any type,
	 * and other type numbers remove nothing.
	 */
	private boolean testRemove(ListItem listItem, int type) {
		boolean returnValue = false;

		switch(type) { 
			case 0 :
				returnValue = listItem.Rating.equals("3");
				break;
			case 1 :
				if(listItem.Rating.equals("3") || listItem.Rating.equals("4")) {
					returnValue = true;
				}
				break;
			case 2 :
				if(listItem.Quantity == 0) {
					if (
						listItem.Rating.trim().equals("2")
						|| listItem.Rating.trim().equals("3")
						|| listItem.Rating.equals("4")
						|| listItem.Rating.equals("5")
						|| listItem.Rating.equalsIgnoreCase("f")
					)
					{
						returnValue = true;
					}
				}
				break;
			case 3 :
				if( 
						!listItem.Item.toLowerCase(Locale.US).contains(mSearchText.getText().toString().toLowerCase(Locale.US))
						&& (
							listItem.Rating.trim().equals("2")
							|| listItem.Rating.trim().equals("3")
							|| listItem.Rating.equals("4")
							|| listItem.Rating.equals("5")
							|| listItem.Rating.equalsIgnoreCase("f")
						)
					)
				{
					returnValue = true;
				}
				break;
			case 4 :
				if(
					listItem.Rating.equals("2") || listItem.Rating.equals("3") || listItem.Rating.equals("4") || listItem.Rating.equals("5")
				) {
					returnValue = true;
				}
				break;
		}
		
		return returnValue;
	}
    /**
     * Routes menu choices; each filter clones the full list before shrinking, so filters replace
     * one another instead of stacking. Returns false when no list is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue = false;
    	
    	if(mList != null) {
	    	if (item.getItemId() == R.id.shrink_4 && mPageAdapter != null) {
	        	mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
	        	returnValue = shrinkList(0, mShrunkListItems);
	        	mPageAdapter.notifyDataSetChanged();
	        }
	    	else if (item.getItemId() == R.id.shrink_5 && mPageAdapter != null) {
	        	mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
	        	returnValue = shrinkList(1, mShrunkListItems);
	        	mPageAdapter.notifyDataSetChanged();
	        }
	    	else if (item.getItemId() == R.id.shrink_selected && mPageAdapter != null) {
	        	mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
	        	returnValue = shrinkList(2, mShrunkListItems);
	        	mPageAdapter.notifyDataSetChanged();
	        }
	    	else if (item.getItemId() == R.id.menu_expand) {
	        	if(mList != null && mList.ListItems != null && mList.ListItems.size() > 0) {
		        	mShrunkListItems = (ArrayList<ListItem>)mList.ListItems.clone();
		        	mPageAdapter.notifyDataSetChanged();
		        	mSearchMode = false;
		        	returnValue = true;
	        	}
	        	else {
	        		returnValue = false;
	        	}
	        }
	    	else if(item.getItemId() == R.id.menu_add_notes) {
	    		if(mList != null && mList.ListItems != null && mList.ListItems.size() > 0) {
		        	mHasChanged = true;
		            returnValue = true;
		            startActivityForResult(new Intent(GroceryListActivity.this , NotesActivity.class).putExtra("notes", mList.Notes), 1);
	        	}
	        	else {
	        		returnValue = false;
	        	}
	        } 
	    	else if (item.getItemId() == R.id.menu_save) {
	    		if(mList != null && mList.ListItems != null && mList.ListItems.size() > 0) {
		            saveList();
		            returnValue = true;
	        	}
	        	else {
	        		returnValue = false;
	        	}
	        }
	    	else if (item.getItemId() == R.id.menu_email_coupons)  {
	    		if(mList != null) {
		    		returnValue = sendEmail(mList.ListItems);
	        	}
	        	else {
	        		returnValue = false;
	        	}
	        }
	    	else if (item.getItemId() == R.id.menu_email_list)  {
	    		// The emailed copy drops zero-quantity rated rows without changing what the page
	    		// shows.
	    		if(mList.ListItems != null) {
		        	final ArrayList<ListItem> copy = (ArrayList<ListItem>)mList.ListItems.clone();
		        	shrinkList(2, copy);
	        		returnValue = sendWholeListEmail(copy);
	        	}
	        	else {
	        		returnValue = false;
	        	}
	        }
	    	else if (item.getItemId() == R.id.menu_start_over)  {
	        	// Start over opens the state picker and closes this page without the save prompt.
	        	startActivity(new Intent(GroceryListActivity.this , StateListActivity.class));
	        	finish();
	        	returnValue = true;
	        }
	    	else if (item.getItemId() == R.id.help) {
	    		startActivity(new Intent(GroceryListActivity.this , HelpActivity.class));
	    	}
    	}
    	else {
    		returnValue = false;
    	}

    	return returnValue;        
    }
    
    /**
     * Writes coupons.html to the root of external storage, with one paragraph of AdditionalSavings
     * per item whose quantity is above zero and whose rating isn't b, b5, n or cellfire. Any
     * loaded ads follow, and the file is offered through a send chooser as an attachment. Problems
     * are reported with errorPopUp; the result is true on every path, so the menu item counts as
     * handled.
     */
    private boolean sendEmail(ArrayList<ListItem> items) {
    	// send coupons to email
    	boolean returnValue = true;
		if(items != null && items.size() > 0) {		
			String state = Environment.getExternalStorageState();
	
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				try {
					String couponFile = "coupons.html";
					
					File coupon = new File(Environment.getExternalStorageDirectory(), couponFile);	
	
					FileOutputStream fos = new FileOutputStream (coupon);   
			   
					 
					StringBuilder emailString = new StringBuilder();
					emailString.append("<html><head></head><body>");
					
						
				    int couponCount = 0;
					for (ListItem listItem : items) {
						if(listItem.AdditionalSavings != null 
								&& !listItem.AdditionalSavings.trim().equals("")
								&& !listItem.Rating.trim().toLowerCase(Locale.US).equals("b")
								&& !listItem.Rating.trim().toLowerCase(Locale.US).equals("b5")
								&& !listItem.Rating.trim().toLowerCase(Locale.US).equals("n")
							    && !listItem.Rating.trim().toLowerCase(Locale.US).equals("cellfire")
							    && listItem.Quantity > 0
						) {
							emailString.append("<p>" + listItem.AdditionalSavings + "</p>");
							couponCount++;
						}
					}
					
					if(mAds != null) {
					    for (Ad ad : mAds) {
					    	emailString.append("<p><a href=\"" + ad.WebsitePath + "\"><img src=\"" + ad.ImagePath + "\" /></a></p>");
						}

					}
					emailString.append("</body></html>");
					
					try {
						fos.write(emailString.toString().getBytes());	
						fos.flush();
					} finally {
						fos.close();
					}
				
					// The file is written even when no coupon qualified; the chooser opens only
					// when at least one did.
					if(couponCount > 0) {
			            returnValue = true;
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mList.Title + " Grocery List Coupons");
						emailIntent.setType("text/plain"); 
						
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(coupon)); 
					 
						startActivity(Intent.createChooser(emailIntent, "Email:"));
					}
					else {
						errorPopUp("There are not any coupons to email. This option will only email coupons for items with quantity greater than 0.");
					}
				} catch (IOException e) {
					errorPopUp("There was a problem accessing storage");
				}
				catch(Exception ex) {
					String errorMessage = ex.getMessage();
					errorPopUp(errorMessage);
				}
			}
			else {
				errorPopUp("Cannot email without the sdcard mounted");
			}
		}
		else {
			errorPopUp("There are not any coupons to email");
		}
	
		return returnValue;
    }
    
    /**
     * Writes list.html to the root of external storage as a seven-column table, followed by notes
     * and any loaded ads, and offers it as an attachment through a send chooser. Storage and other
     * errors are shown with errorPopUp, and the result is true on every path.
     */
    private boolean sendWholeListEmail(ArrayList<ListItem> items) {
    	// send the whole list to email
    	boolean returnValue = true;
		if(items != null && items.size() > 0) {			
			String state = Environment.getExternalStorageState();
	
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				try {
					String listFile = "list.html";
					
					File list = new File(Environment.getExternalStorageDirectory(), listFile);	
	
					FileOutputStream fos = new FileOutputStream (list);   
					 
				    StringBuilder emailString = new StringBuilder();
					emailString.append("<html><head><style>table{border-collapse:collapse;table-layout:fixed;width:800px;}td {border:solid 1px black;}th{border:solid 1px black;}</style></head><body><table>");
					// The last header cell carries the running total, shown as 0 when negative.
					emailString.append("<tr><th style=\"width:55px;\">Quantity</th><th style=\"width:55px;\">Stock Up Scale</th><th>Item</th><th style=\"width:55px;\">Sale Price</th><th>Additional Savings</th><th style=\"width:45px;\">Bottom Line</th><th style=\"width:45px;\">"+ NumberFormat.getCurrencyInstance(Locale.US).format(mTotal < 0 ? 0 : mTotal) + "</th></tr>");
					// Counts every written row, headers and store rows included; only rows rated
					// exactly "cellfire" are skipped.
					int count = 0;
					for (ListItem listItem : items) {
						if(!listItem.Rating.equals("cellfire")) {		
							// Header rows fill only the Item and Additional Savings columns; "s"
							// rows below span all seven columns.
							if(listItem.Rating.toLowerCase(Locale.US).equals("b") || listItem.Rating.toLowerCase(Locale.US).equals("b5") || listItem.Rating.toLowerCase(Locale.US).equals("n")) {
								emailString.append("<tr><td></td><td></td><td>" + listItem.Item + "</td><td></td><td>" + listItem.AdditionalSavings + "</td><td></td><td></td></tr>");
							}
							else {
								if(listItem.Rating.equals("s")) {
									emailString.append("<tr><td colspan=\"7\">" + listItem.Item + "</td></tr>");
								}
								else {
									// Stars by rating: 5 and 4 in red, f as a green FREE, anything
									// else as three stars. The last column is Price times
									// Quantity, for example 2.50 times 3 gives $7.50.
									String rating;
									final String ratingString = listItem.Rating.toLowerCase(Locale.US).trim();
									if(ratingString.equals("5")) {
										rating = "<td style=\"color:red;\">*****</td>";
									}
									else if(ratingString.equals("4")) {
										rating = "<td style=\"color:red\">" + "****" + "</td>";
									}
									else if(ratingString.equals("f")) {
										rating = "<td style=\"color:green\">FREE</td>";
									}
									else {
										rating = "<td>***</td>";
									}
		
									emailString.append("<tr><td>" + listItem.Quantity + "</td>" + rating + "<td>" + listItem.Item + "</td><td>" + listItem.SalePrice + "</td><td>" + listItem.AdditionalSavings + "</td><td>" + listItem.Price + "</td><td>" + NumberFormat.getCurrencyInstance(Locale.US).format(listItem.Price * listItem.Quantity) + "</td></tr>");
								}
							}
							count++;
						}
					}							
					
					if(mList.Notes != null  && !mList.Notes.trim().equals("")) {
						emailString.append("<tr><td><b>Notes:</b></td><td colspan=\"6\">" + mList.Notes + "</td></tr>");
					}
				
					emailString.append("</table>");
					
					if(mAds != null) {
					    for (Ad ad : mAds) {
					    	emailString.append("<p><a href=\"" + ad.WebsitePath + "\"><img src=\"" + ad.ImagePath + "\" /></a></p>");
						}

					}
					emailString.append("</body></html>");
					
					try {
						fos.write(emailString.toString().getBytes());	
						fos.flush();
					} finally {
						fos.close();
					}
				
					// More than one written row is needed to send; for example, one store row plus
					// one item gives a count of 2, which is enough.
					if(count > 1) {
						returnValue = true;
						try{
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mList.Title + " Grocery List");
							emailIntent.setType("text/plain"); 
							
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(list)); 
	
							startActivity(Intent.createChooser(emailIntent, "Email:"));
						}
						catch(Exception ex) {
							Context context = getApplicationContext();
							CharSequence text = "Error Loading Email Client";
							int duration = Toast.LENGTH_LONG;

							Toast toast = Toast.makeText(context, text, duration);
							toast.show();
						}
					}
					else {
						errorPopUp("There are not any items to email");
					}
				} catch (IOException e) {
					errorPopUp("There was a problem accessing storage");
				}
				catch(Exception ex) {
					String errorMessage = ex.getMessage();
					errorPopUp(errorMessage);
				}
			}
			else {
				errorPopUp("Cannot email without the sdcard mounted");
			}
		}
		else {
			errorPopUp("There are not any items to email");
		}
	
		return returnValue;
    }

	/**
	 * Shows the message in a dialog whose OK button only closes it.
	 */
	private void errorPopUp(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setMessage(message);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
		     public void onClick(DialogInterface dialog, int whichButton) {
		     }  
		});
		alert.show();
	}
    
    /**
     * One priced row or header row, bound to a ListItem by its position in mShrunkListItems; its
     * buttons change that item's quantity and the activity's total directly.
     */
    private class ListItemView extends LinearLayout {
    	
    	public static final String fiveStars = "*****";
    	public static final String fourStars = "****";
    	public static final String threeStars = "***";
    	public static final String freeStars = "FREE";
 		private TextView mStarTextView;
		private Button mAddItemsButton;
		private Button mSubtractItemsButton;
		private TextView mTitleTextView;
		private TextView mSalePriceTextView;
		private TextView mAdditionalSavingsTextView;
		private TextView mBottomLineTextView;
		private TextView mTotalPriceTextView;
		
		private ListItem mListItem;
		Context mContext;
		
		/**
		 * Inflates the listitem layout into this view; a failure during the lookups is logged and
		 * leaves the remaining fields null.
		 */
		public ListItemView(Context context) {
			super(context);
			try {
				this.mContext = context;
			    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    inflater.inflate(R.layout.listitem, this, true);
			    
			    mAddItemsButton = (Button)findViewById(R.id.addItemsButton);
			    mAddItemsButton.setOnClickListener(mAddItemsListener);
			    mSubtractItemsButton = (Button)findViewById(R.id.subtractItemsButton);
			    mSubtractItemsButton.setOnClickListener(mSubtractItemsListener);
			    
			    mTitleTextView = (TextView)findViewById(R.id.titleTextView);				    
			    mTitleTextView.setClickable(true);
			    mSalePriceTextView = (TextView)findViewById(R.id.salePrice);
			    mAdditionalSavingsTextView = (TextView)findViewById(R.id.additionalSavingsTextView);
			    mBottomLineTextView = (TextView)findViewById(R.id.bottomLineTextView);
			    mTotalPriceTextView = (TextView)findViewById(R.id.totalPriceTextView);
			    mStarTextView = (TextView)findViewById(R.id.starTextView);
			}
			catch(Exception ex) {
				Log.e("ListItemView", ex.getMessage());
			}
		}

		public void setPosition(int position) {

			// The position indexes mShrunkListItems, so that list must match what the adapter last
			// reported.
			mListItem = mShrunkListItems.get(position);
			setItems();
		}

		/**
		 * The rating picks the star text and color: 4 and 5 give red stars, f a green FREE, 3
		 * black stars, anything else blank. Header ratings b, b5 and n hide the quantity buttons
		 * and prices; other rows show the unit Price and Price times Quantity. Item and
		 * AdditionalSavings are parsed as HTML when they contain "<".
		 */
		private void setItems() {
			
			int color = Color.BLACK;
			
			if(mListItem.Rating.equals("4")) {
				mStarTextView.setText(fourStars);
				color = Color.RED;
				
			}
			else if(mListItem.Rating.equals("5")) {
				mStarTextView.setText(fiveStars);
				color = Color.RED;
			}
			else if(mListItem.Rating.equalsIgnoreCase("f")) {
				mStarTextView.setText(freeStars);
				color = Color.GREEN;
			}
			else if(mListItem.Rating.equalsIgnoreCase("3")){
				mStarTextView.setText(threeStars);
			}
			else {
				mStarTextView.setText("");
			}
			if(mListItem.Rating.equalsIgnoreCase("b5") || mListItem.Rating.equalsIgnoreCase("b") || mListItem.Rating.equalsIgnoreCase("n")) {
				mAddItemsButton.setVisibility(View.INVISIBLE);
				mSubtractItemsButton.setVisibility(View.INVISIBLE);
				mBottomLineTextView.setText("");
				mTotalPriceTextView.setText("");
				mAdditionalSavingsTextView.setMovementMethod(LinkMovementMethod.getInstance());
				mTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else {
				mAddItemsButton.setVisibility(View.VISIBLE);
				mSubtractItemsButton.setVisibility(View.VISIBLE);
				mBottomLineTextView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(mListItem.Price));
				mTotalPriceTextView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(mListItem.Price * mListItem.Quantity));

				mTitleTextView.setMovementMethod(CouponLinkMovementMethod.getInstance());
				mAdditionalSavingsTextView.setMovementMethod(CouponLinkMovementMethod.getInstance());
			}
			if(mListItem.Item.contains("<")) {
					
				mTitleTextView.setText(Html.fromHtml(mListItem.Item), TextView.BufferType.SPANNABLE);
				
			}
			else {
				mTitleTextView.setText(mListItem.Item);
			}
			
			mStarTextView.setTextColor(color);
			// The add button's label doubles as the quantity display.
			mAddItemsButton.setText(Integer.toString(mListItem.Quantity));
			mSalePriceTextView.setText(mListItem.SalePrice);
			if(!mListItem.AdditionalSavings.equals("") && mListItem.AdditionalSavings.contains("<")) {
				mAdditionalSavingsTextView.setText(Html.fromHtml(mListItem.AdditionalSavings), TextView.BufferType.SPANNABLE);
			}
			else {
				mAdditionalSavingsTextView.setText(mListItem.AdditionalSavings);
			}
			
		}
		
        /**
         * Example: with Price 2.00 and Quantity 1, a tap makes Quantity 2, adds 2.00 to mTotal,
         * and redraws the total and this row.
         */
        private View.OnClickListener mAddItemsListener = new View.OnClickListener() {
        		
	 	    public void onClick(View v) {
	 	    	mListItem.Quantity++;
	 	    	mTotal += mListItem.Price;
	 	    	mHasChanged = true;
	 	    	setTotal();
	 	    	setItems();
	 	    }
	 	};
	 	
        private View.OnClickListener mSubtractItemsListener = new View.OnClickListener() {
    		
	 	    public void onClick(View v) {
	 	    	// Quantity stops at 0, so a tap there changes neither the item nor the total.
	 	    	if(mListItem.Quantity > 0) {
	 	    		mListItem.Quantity--;
		 	    	mTotal -= mListItem.Price;
		 	    	mHasChanged = true;
		 	    	setTotal();
		 	    	setItems();
	 	    	}
	 	    }
	 	};
	 	
	}
    
    /**
     * Row for "cellfire" items: shows the item text, and its button opens CellFireActivity with
     * the item's AdditionalSavings passed as "merchantId".
     */
    private class CellFireView extends LinearLayout {
    	private TextView mTextView;
		private Button mCheckNowButton;
		private ListItem mListItem;
    	
    	public CellFireView(Context context) {
			super(context);
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.cellfire_list_item, this, true);
			
			mTextView = (TextView)findViewById(R.id.cellfireTextView);
			mCheckNowButton = (Button)findViewById(R.id.checkNowButton);
			mCheckNowButton.setOnClickListener(clickListener);
		}
    	
    	private View.OnClickListener clickListener = new View.OnClickListener() {
    		
    		public void onClick(View v) {
    			final String storeid = mListItem.AdditionalSavings;
    			startActivity(new Intent(GroceryListActivity.this , CellFireActivity.class).putExtra("merchantId", storeid));
    		}
    	};
    	
    	/**
    	 * mListItem is set here, before any click on the button can read it.
    	 */
    	public void setPosition(int position) {
    		mListItem = mShrunkListItems.get(position);

    		mTextView.setText(mListItem.Item);
    	}
    }
    
    
    /**
     * Adapter over mShrunkListItems; item ids are the ListItem Ids, and the count follows that
     * list's size.
     */
    public class PageAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public PageAdapter(Context context) {
			this.mContext = context;
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mShrunkListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mShrunkListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mShrunkListItems.get(position).Id;
		}
		
		/**
		 * Store rows ("s") inflate store_list_item fresh every time. "cellfire" rows and all other
		 * rows reuse convertView only when it is already the matching view class, and otherwise
		 * build a new one.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ListItem listitem = mShrunkListItems.get(position);
			if(listitem.Rating.equalsIgnoreCase("s")) {
				convertView = mLayoutInflater.inflate(R.layout.store_list_item, null);
				final TextView storeTextView = (TextView)convertView.findViewById(R.id.storeTextView);
				storeTextView.setText(listitem.Item);
			}
			else if(listitem.Rating.equalsIgnoreCase("cellfire")) {
				if (convertView == null || !(convertView instanceof CellFireView)) {
					convertView = new CellFireView(mContext);
				}
				((CellFireView)convertView).setPosition(position);				
			}
			else {
				if (convertView == null || !(convertView instanceof ListItemView)) {
					convertView = new ListItemView(mContext);
				}
				((ListItemView)convertView).setPosition(position);				
			}
			
			return convertView;

		}
		
	}
    
    /**
     * Loads mList in the background. A stored list and its items are read by mListId. Otherwise a
     * new list, titled with the store name and today's date, is downloaded for one store, or for
     * the "all" store, for every store of the state except "coupons" and "all". Download errors
     * become mErrorMessage, and onPostExecute renders the result either way.
     */
    private class RetrieveGroceryListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			if(mListId > 0) {
				mList = mListRepository.get(mListId);
				mList.ListItems = mListItemRepository.list(mListId);
			}
			else {
			
				try {
					mStore = mState.Stores.get(mStorePosition);
		            
		            mList = new List();
		            mList.Title = mStore.Name + " " + DateFormat.getDateInstance().format(new Date());
		            mList.StoreId = mStore.Id;
		            Log.v("state", mStore.Id);
		            // Example: stores all, A with ListID "12", coupons, and B with an empty ListID
		            // give store "A~B" and listIds "12~0", so the request ends in
		            // "A~B&listID=12~0".
		            if(mStore.Id.equalsIgnoreCase("all")) {
		            	String store = "";
		            	String listIds = "";
		            	ArrayList<String> storeNames = new ArrayList<String>();
		            	for (int i = 0; i < mState.Stores.size(); i++) {
							Store thisStore = mState.Stores.get(i);
							if(!thisStore.Id.equals("coupons") && !thisStore.Id.equals("all")) {
								
								// The separator goes before every id after the first, keeping both
								// strings aligned entry for entry.
								if(store.length() > 0) {
									store += "~";
									listIds += "~";
								}
								store += thisStore.Id;
								storeNames.add(thisStore.Name);
								if(thisStore.ListID.equals("")) {
									listIds += "0";
								}
								else {
									listIds += thisStore.ListID;
								}
								
							}
						}

		            	String listPath = mListPath + store + "&listID=" + listIds;
		            	
			            mList.ListItems = XMLOperation.getStoreJSON(listPath, storeNames);	            	
		            }
		            else {
		            	ArrayList<String> storeNames = new ArrayList<String>();
		            	storeNames.add(mStore.Name);
		            	String listPath;
		            	// A single store sends the listID parameter only when its ListID is not
		            	// null.
		            	if(mStore.ListID == null) {
	            		    listPath = mListPath + mStore.Id;	            		
	            	    }
		            	else {
		            		listPath = mListPath + mStore.Id + "&listID=" + mStore.ListID;
		            	}
			            mList.ListItems = XMLOperation.getStoreJSON(listPath, storeNames);
		            }
		            // Only a successful download marks the list as changed, so leaving afterwards
		            // prompts to save it.
		            mHasChanged = true;
				} catch (SocketTimeoutException ex) {
					mErrorMessage = "Connection to the list has timed out. Try again later.";
				} 
				catch (IOException ex) {
					mErrorMessage = "Cannot connect to the web host. Check your data connection and try again.";
				}
				catch(Exception ex) {
					mErrorMessage = ex.getMessage();
				}
				
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread, where GenerateGroceryList can touch the views.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			GenerateGroceryList();
		}
		
	}
}
