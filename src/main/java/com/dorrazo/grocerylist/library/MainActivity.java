/*
 * Home screen that lists the user's saved lists. onCreate restores a saved pro flag, wires the
 * buttons and picks the pro layout (feedback and share) or the free one (like, dislike, promotion
 * and a banner ad). It then starts background tasks that fill Global.States and probe for a
 * startup message page. onResume reloads mLists from ListRepository, and PageAdapter reads mLists
 * by position. Rename and delete use that same position, change the repository first and then
 * refresh the adapter. Tapping a row opens the coupon or grocery screen with the list's Id.
 */
package com.dorrazo.grocerylist.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorrazo.grocerylist.library.data.List;
import com.dorrazo.grocerylist.library.data.ListItemRepository;
import com.dorrazo.grocerylist.library.data.ListRepository;
import com.dorrazo.grocerylist.library.data.Promotion;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {
	
	/**
	 * Recreated on every onResume. Rename and delete reach it through positions in mLists.
	 */
	private ListRepository mListRepository;
	
	/**
	 * Indexes here match ListView rows because PageAdapter counts and reads this list directly.
	 * Row ids are each List's Id.
	 */
	private ArrayList<List> mLists;
	
	/**
	 * Item ids for the context menu; onContextItemSelected switches on these values.
	 */
	private final int DELETE = 0, RENAME = 1;
	
	private Button mCreateListButton, mOptionsButton, mLikeAppButton, mDislikeAppButton, mFeedbackButton, mShareStoreButton,  mPromotionButton;
	/**
	 * Startup message dialog. It stays null until a page is found, and a non-null value stops
	 * another one from being built.
	 */
	private Dialog mDialog;
	/**
	 * Shown while a delete runs, then dismissed and cleared in that task's onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	
	private PageAdapter mPageAdapter;
	
	/**
	 * Only assigned in the free build, so every lifecycle method checks it for null.
	 */
	private AdView adView;
	private IApplication mApplication;
	SharedPreferences mSettings;
	Promotion mPromotion;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                
        
        setContentView(R.layout.main);
        mApplication = (IApplication)getApplication();
        
        mSettings = getSharedPreferences(mApplication.getSharedPreferences(), MODE_PRIVATE);
        
        // A saved true turns on pro mode before getBuildVersion is read below. A false value
        // leaves the application's flag as it was.
        boolean promoPro = mSettings.getBoolean("promoProfessional", false);
        if(promoPro){
        	mApplication.setPro(promoPro);
        }
        
        mCreateListButton = (Button)findViewById(R.id.createListButton);
        mCreateListButton.setOnClickListener(mCreateListListener);
        
        mOptionsButton = (Button)findViewById(R.id.optionsButton);
        mOptionsButton.setOnClickListener(mOptionsListener);
        
        mLikeAppButton = (Button)findViewById(R.id.like_appButton);
        mLikeAppButton.setOnClickListener(mLikeAppListener);
        
        mDislikeAppButton = (Button)findViewById(R.id.dislike_appButton);
        mDislikeAppButton.setOnClickListener(mHateAppListener);
        
        mFeedbackButton = (Button)findViewById(R.id.feedbackButton);
        mFeedbackButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	try{
                   // If no app can handle the send intent, startActivity throws and the catch
                   // shows a toast instead.
                   Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND); 	
                   emailIntent.setType("plain/text"); 
                   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@listapp.example"}); 
                   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mApplication.getVersionDescription() + " App Feedback"); 
                   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,""); 
                             
                   startActivity(emailIntent);
            	}
            	catch(Exception ex){
            		Context context = getApplicationContext();
            		CharSequence text = "Error Loading Email Client";
            		int duration = Toast.LENGTH_LONG;

            		Toast toast = Toast.makeText(context, text, duration);
            		toast.show();
            	}
            }
        });
        
        mShareStoreButton = (Button)findViewById(R.id.shareInStoreButton); 
        mShareStoreButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
        		Intent q = new Intent(MainActivity.this, ShareActivity.class);
        		startActivity(q);
            }
        });

        // Compares the string from getBuildVersion. With MyApplication, this follows the pro flag
        // set above.
        if(mApplication.getBuildVersion().equals("pro")){
        	mFeedbackButton.setVisibility(View.VISIBLE);
        	mShareStoreButton.setVisibility(View.VISIBLE);
        	mLikeAppButton.setVisibility(View.GONE);
        	mDislikeAppButton.setVisibility(View.GONE);
        }
        else{
        	mFeedbackButton.setVisibility(View.GONE);
        	mShareStoreButton.setVisibility(View.GONE);
        	mLikeAppButton.setVisibility(View.VISIBLE);
        	mDislikeAppButton.setVisibility(View.VISIBLE);
            mApplication = (IApplication)getApplication();
            // Ads are requested only in the free build.
            adView = (AdView)findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            
            mPromotionButton = (Button)findViewById(R.id.promoButton); 
            mPromotionButton.setVisibility(View.VISIBLE);
            mPromotionButton.setOnClickListener(mPromotionListener);
        	// GetPromoTask writes the promotion id through this preferences instance.
        	mSettings = getSharedPreferences(mApplication.getSharedPreferences(), MODE_PRIVATE);
        }
        
        // Both tasks run off the main thread, and their results arrive after onCreate returns, so
        // nothing built here can rely on them.
        StartupMessageTask startupTask = new StartupMessageTask();
		startupTask.execute();
		new LoadStatesTask().execute();
		
		
		TextView m = (TextView)findViewById(R.id.emptyList);
		// Html.fromHtml renders the bold tags in the hint shown when there are no lists.
		m.setText(Html.fromHtml("Press <b>Create New List</b> to add a grocery list."));
	}
	
	@Override
    public void onDestroy() {
		// Releases the ad view before the superclass call. Pause and resume mirror this in onPause
		// and onResume.
		if (adView != null) {
		      adView.destroy();
		}
        super.onDestroy();
    }
	
	@Override
	public void onPause() {
	    if (adView != null) {
	      adView.pause();
	    }
	    super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Runs after onCreate and again on every return to this screen, so lists created or
		// changed elsewhere appear. Any exception while building the list is caught and ignored.
		super.onResume();

		try{
	        mListRepository = new ListRepository(this);
	
	        // Reassigns mLists to the repository's current lists, and the adapter created below
	        // reads these contents.
	        mLists = mListRepository.list();
	        
	        ListView savedListsListView = (ListView)findViewById(R.id.savedListsListView);
	        savedListsListView.setEmptyView(findViewById(R.id.emptyList));
	
	
	        // Lets a long press on a row call onCreateContextMenu.
	        registerForContextMenu(savedListsListView);	        
			
	        mPageAdapter = new PageAdapter(this);
	        
	        if (adView != null) {
		      adView.resume();
		    }

	        savedListsListView.setAdapter(mPageAdapter);
	        savedListsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// id comes from PageAdapter.getItemId, so it is the List's Id, passed as a long
				// "listId" extra. position picks the List whose Type chooses the target screen.
				public void onItemClick(AdapterView parent, View v, int position, long id) {
						List list = mLists.get(position);
	                    if(list.Type == List.COUPON_LIST){
	                		Intent q = new Intent(MainActivity.this, CouponListActivity.class)
	                			.putExtra("listId", id);           
	                    		startActivity(q); 
	                    }
	                    else{
	                		Intent q = new Intent(MainActivity.this, GroceryListActivity.class)
	                		.putExtra("listId", id);           
	                		startActivity(q);                     	
	                    }
				}
	        });
		}
		catch(Exception ex){
		}
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Options");
		// Items show Rename first, then Delete. The handler matches them by the RENAME and DELETE
		// ids, not by their order.
		menu.add(0, RENAME, 0, "Rename");
	    menu.add(0, DELETE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		super.onContextItemSelected(aItem);

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		// The ListView row index, which is also the index into mLists.
		int listItemPosition = menuInfo.position;
		int contextMenuItemPosition = aItem.getItemId();
		
		// Any other item id matches no case and is still reported as handled.
		switch (contextMenuItemPosition) {
			case DELETE: 
				deleteList(listItemPosition);
				break;
			case RENAME: 
				renameList(listItemPosition);
				break;
		}

		return true;
	}
	
	/**
	 * Shows an edit box prefilled with the current title. Save writes the text straight into the
	 * List object, persists it with update and redraws the rows. An empty entry is saved as an
	 * empty title.
	 */
	private void renameList(final int position){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final EditText text = new EditText(this);
		final List list = mLists.get(position);
		
		text.setText(list.Title);
		
		alert.setMessage("Save Grocery List");
		alert.setView(text);

		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  list.Title = text.getText().toString();
			  mListRepository.update(list);
			  mPageAdapter.notifyDataSetChanged();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();		
	}

	private void deleteList(final int position){
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		mProgressDialog = ProgressDialog.show(this, "Deleting List", "Please wait...", true, false);
	
		// Deletes the list's items first, then the list itself, in the background. onPostExecute
		// then drops the same index from mLists on the main thread.
		new AsyncTask<Integer, Void, Void>() {				
			protected Void doInBackground(Integer...position) {
			        
			        // The varargs parameter hides the outer position; position[0] is the value
			        // passed to execute.
			        final List list = mLists.get(position[0]);
			        ListItemRepository listItemRepository = new ListItemRepository(MainActivity.this);
			        listItemRepository.deleteAll(list.Id);
			        mListRepository.delete(list.Id);
			        return null;
			    }
			
			protected void onPostExecute(Void test) {
	            super.onPostExecute(test);
	            // This is the outer int position, so remove takes it as an index. For example, 2
	            // removes the third list, not an object equal to 2.
	            mLists.remove(position);
	    		mPageAdapter.notifyDataSetChanged();
	            mProgressDialog.dismiss();
	            mProgressDialog = null;
			}
		}.execute(position);				
	}
	
	private View.OnClickListener mCreateListListener = new View.OnClickListener() { 
        public void onClick(View v) {
        	startActivity(new Intent(MainActivity.this, StateListActivity.class));
        }
    };
    
    private View.OnClickListener mOptionsListener = new View.OnClickListener() { 
        public void onClick(View v) {
        	startActivity(new Intent(MainActivity.this, HelpActivity.class));
        }
    };
    
    private View.OnClickListener mLikeAppListener = new View.OnClickListener() { 
        public void onClick(View v) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        	builder.setTitle("I Like this App")
        	.setItems(R.array.love_app_dialog_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	switch(whichButton){
	                  	case 0:
	                  		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mApplication.getRatingPath()));
	                  		startActivity(browserIntent);           
							break;
	                  	case 1:
	                  		startActivity(new Intent(MainActivity.this, ShareActivity.class));
	                  		break;
	                  	case 2:
	                      	try{
	                           Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND); 	
	                           emailIntent.setType("plain/text"); 
	                           emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@listapp.example"}); 
	                           emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mApplication.getVersionDescription() + ": I love this app"); 
	                           emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,""); 
	                                     
	                           startActivity(emailIntent);
	                    	}
	                    	catch(Exception ex){
	                    		Context context = getApplicationContext();
	                    		CharSequence text = "Error Loading Email Client";
	                    		int duration = Toast.LENGTH_LONG;

	                    		Toast toast = Toast.makeText(context, text, duration);
	                    		toast.show();
	                    	}	                  		
	                  		break;
                	}
                }
            }).show(); 
		}
    };
    
    private View.OnClickListener mPromotionListener = new View.OnClickListener() { 
        public void onClick(View v) {
        	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        	final EditText text = new EditText(MainActivity.this);
        	alert.setMessage("Enter your email address");
        	alert.setView(text);
        	alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// Passes the typed address to GetPromoTask unchanged, including when it is
        			// empty.
        			new GetPromoTask().execute(text.getText().toString());
        		}
        	});
        	alert.setNegativeButton("Cancel", null);
        	alert.show();
        }
    };
    
    private View.OnClickListener mHateAppListener = new View.OnClickListener() { 
        public void onClick(View v) {
        	try{
               Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND); 	
               emailIntent.setType("plain/text"); 
               emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@listapp.example"}); 
               emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mApplication.getVersionDescription() + ": This app needs work"); 
               emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,""); 
                         
               startActivity(emailIntent);
        	}
        	catch(Exception ex){
        		Context context = getApplicationContext();
        		CharSequence text = "Error Loading Email Client";
        		int duration = Toast.LENGTH_LONG;

        		Toast toast = Toast.makeText(context, text, duration);
        		toast.show();
        	}
        }
    };
     
    /**
     * Asks the promotion service about an email address. If the promotion is approved, it stores
     * the Message under "promotionID" and then shows a success toast; otherwise it shows the
     * returned Message. Exceptions during the request are caught and ignored, so mPromotion keeps
     * whatever it held before.
     */
    private class GetPromoTask extends AsyncTask<String, String, String> {
    	@Override
    	protected synchronized String doInBackground(String... params) {
    		try{
    			// params[0] is the address typed in mPromotionListener's dialog, appended to the
    			// query string.
    			mPromotion = XMLOperation.getPromoJson("http://www.listapp.example/mobile/android/promotion/promo.php?email="+params[0]);
    			if(mPromotion.Approved){
    				SharedPreferences.Editor editor = mSettings.edit();
    				editor.putString("promotionID", mPromotion.Message);
    				// commit writes synchronously, which only blocks this background thread.
    				editor.commit();
    			}
    		}
        	catch (Exception ex) {
             	
            }
    		return null;
        }
    	
    	protected void onPostExecute(String test) {
            super.onPostExecute(test);
            if(mPromotion.Approved){
	    		Context context = getApplicationContext();
	    		CharSequence text = "Success Check Your Email";
	    		int duration = Toast.LENGTH_LONG;
	
	    		Toast toast = Toast.makeText(context, text, duration);
	    		toast.show();
            }
            else{
            	Context context = getApplicationContext();
	    		CharSequence text = mPromotion.Message;
	    		int duration = Toast.LENGTH_LONG;
	
	    		Toast toast = Toast.makeText(context, text, duration);
	    		toast.show();
            }
    	}
	}
       
    /**
     * Fetches the state list into Global.States only when it is null. onKeyDown clears it on back,
     * so the next launch fetches it again. A failed fetch leaves it null.
     */
    private class LoadStatesTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected synchronized Void doInBackground(Void... params) {
    		if(Global.States == null)
    		try{
    			Global.States = XMLOperation.getStatesJSON("http://www.listapp.example/dev/mobile/states.php");
    		}
        	catch (Exception ex) {
             	
            }
    		return null;
        }
	}
    
    /**
     * Picks the startup page to show, if any. It tries a page named after the last saved state id
     * first. If that is absent or fails, it tries a page for the installed versionCode.
     * showmessage becomes true only on a 200 response, and adurl then holds the page that
     * onPostExecute loads.
     */
    private class StartupMessageTask extends AsyncTask<Void, Void, Void> {
		
		String adurl;
		boolean showmessage = false;
		
		@Override
		protected synchronized Void doInBackground(Void... params) {
			
	
				// An empty "lastState" skips the per-state page and goes straight to the version
				// page.
				String stateId = getSharedPreferences(mApplication.getSharedPreferences(), MODE_PRIVATE).getString("lastState", "");
				if(!stateId.equals("")){
			        // Locale.US keeps lower-casing independent of the device language, so "TX"
			        // always becomes "tx".
			        adurl = "https://www.listapp.example/mobile/android/startupmessage/"+ stateId.toLowerCase(Locale.US) +".html";
			        try {
						URL url = new URL(adurl);
						HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
						urlc.setRequestProperty("Connection", "close");
						// The 500 ms limit covers only establishing the connection, not reading
						// the response.
						urlc.setConnectTimeout(500);
						urlc.connect();
						// Only the status code is checked here; the dialog's WebView fetches the
						// page again from adurl.
						if (urlc.getResponseCode() == 200) {               
							showmessage = true;
						}
						urlc.disconnect();
					}
					catch (Exception ex) {
		
					}
				}
				
				if(!showmessage){
					// Used when the package info cannot be read, so the URL then names version 16.
					int version = 16;
					try{
						Context context=getApplicationContext();
			        	PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);	
			        	version = pinfo.versionCode;
			        }
			        catch(Exception ex){
			        	
			        }
					
			        // adurl is overwritten even when this request fails. showmessage then stays
			        // false, so onPostExecute never loads it.
			        adurl = "https://listapp.example/mobile/android/startupmessage/"+ version +"/all.html";
			        try {
						URL url = new URL(adurl);
						HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
						urlc.setRequestProperty("Connection", "close");
						urlc.setConnectTimeout(500);
						urlc.connect();
						if (urlc.getResponseCode() == 200) {               
							showmessage = true;
						}
						urlc.disconnect();
					}
					catch (Exception ex) {};
				}
			
			return null;
		}
		  
		@Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // Cleared here; this class never sets it to true.
	        Global.StartupTaskStarted = false;
	        
	        // A dialog already built in this activity, whether showing or skipped, blocks a second
	        // one.
	        if(showmessage && mDialog == null){
	        	mDialog = new Dialog(MainActivity.this);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.dialog);
				// Not cancelable, so the back key does not close it; only the skip button or a
				// tapped link does.
				mDialog.setCancelable(false);
	        	
				WebView webview = (WebView) mDialog.findViewById(R.id.webview);
	        	webview.setWebViewClient(new WebViewClient() {
		    	    @Override
		    	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	    	MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		    			if(mDialog != null && mDialog.isShowing()){
		    				mDialog.dismiss();
		    				mDialog = null;
		    			}
		    			return true;
		    	    }
		    	});
				
	        	webview.loadUrl(adurl);
	        	
		        Button button = (Button) mDialog.findViewById(R.id.skipButton);
		        button.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		                // Dismisses without clearing mDialog, so a later task in this activity
		                // shows no second dialog.
		                mDialog.dismiss();
		            }
		        });
		        
		        mDialog.show();
	        } 
		}
	  }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Acts only on the first back event (repeat count 0). It clears the cached states so
    	// LoadStatesTask fetches them again next time, then closes the screen.
    	if ( keyCode == KeyEvent.KEYCODE_BACK
    	        && event.getRepeatCount() == 0) {
    		Global.States = null;
    		finish();
    	    return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Reads mLists live, so every change to mLists must be followed by notifyDataSetChanged before
     * the list view redraws.
     */
    private class PageAdapter extends BaseAdapter{
        private Context context;
        private LayoutInflater mLayoutInflater;

        public PageAdapter(Context localContext) {
            context = localContext;
	        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount() {
	        return mLists.size();
        }
        
        /**
         * Returns the position itself, not the List. Row clicks use getItemId for the list's Id
         * instead.
         */
        public Object getItem(int position) {
	        return position;
        }
        
        public long getItemId(int position) {
	        return mLists.get(position).Id;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
        	if(convertView == null)
	        	convertView =  mLayoutInflater.inflate(R.layout.saved_list_item, null);
        	
        	Button editButton = (Button)convertView.findViewById(R.id.editButton);
        	// The tag is reset on every bind, so a recycled row's button reports the row it now
        	// shows.
        	editButton.setTag(position);
        	
        	editButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(final View v) {	        	        			
        			  final int tagPosition = (Integer)v.getTag();
	      	          AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
	      	          alert.setMessage("Are You Sure You Want to Delete?");
	      	          alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	      	          public void onClick(DialogInterface dialog, int whichButton) {
	      	        	// Uses the same deleteList as the context menu, with the same index into
	      	        	// mLists.
	      	        	deleteList(tagPosition);
	      	          }
	      	        });

	      	          alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
	      	        	  public void onClick(DialogInterface dialog, int whichButton) {
	      	        		  // Canceled.
	      	        	  }
	      	          });

	      	          alert.show();
        		}
        	});
        	
        	TextView titleView = (TextView) convertView.findViewById(R.id.savedListTitle);
        	titleView.setText(mLists.get(position).Title);
        	
            return convertView;
        }
    }
}
