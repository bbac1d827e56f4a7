/*
 * Lets the user pick a state from a list that is fetched from a web service and kept in
 * Global.States for later screens. On creation it either starts a background task to download the
 * list or, when the list is already cached, shows it at once. Both paths end in showStates. That
 * method scrolls to the state saved under "lastState" in shared preferences, or shows
 * mErrorMessage when the list is missing or empty. Picking a state stores its Id as the new
 * "lastState" and opens StoreListActivity with the state's position in the list.
 */
package com.dorrazo.grocerylist.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrazo.grocerylist.library.data.State;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class StateListActivity extends TrackedActivity {

	private final String statePath = "http://www.shoplist.example/mobile/all/api/states.php";
	private RelativeLayout mProgressLayout;
	private ListView mStateList;
	private TextView mErrorTextView;
	private Button mBackButton;
	
	private String mErrorMessage;
	private IApplication mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state_list);
		
		mApplication = (IApplication) getApplication();
		mProgressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		mStateList = (ListView) findViewById(R.id.stateListView);
		mErrorTextView = (TextView) findViewById(R.id.errorTextView);
		mBackButton = (Button)findViewById(R.id.backButton);
		mBackButton.setOnClickListener(mBackButtonListener);

		// Global.States lives outside this activity, so coming back to this screen skips the
		// network fetch.
		if (Global.States == null) {
			StateListTask task = new StateListTask();
			task.execute();
		} else {
			showStates();
		}
	}
	
	
	private View.OnClickListener mBackButtonListener = new View.OnClickListener() { 		
 		@Override
 		public void onClick(View v) {
 			finish();
 		}    	
     };

	private void showStates() {

		if (Global.States != null && Global.States.size() > 0) {
			
			SharedPreferences settings = getSharedPreferences(mApplication.getSharedPreferences(),
	        		MODE_PRIVATE);
	        String stateId = settings.getString("lastState", "");

	        // A State with only its Id set is the search key for indexOf, so the match depends on
	        // how State defines equality. When nothing matches, indexOf returns -1 and that value
	        // is passed to setSelection.
	        State tempState = new State();
	        tempState.Id = stateId;
			int lastStatePosition = Global.States.indexOf(tempState);

			mProgressLayout.setVisibility(View.INVISIBLE);

			StateAdapter stateAdapter = new StateAdapter(this);
			mStateList.setAdapter(stateAdapter);
			mStateList.setSelection(lastStatePosition);
			mStateList.setVisibility(View.VISIBLE);			
			mStateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					
						SharedPreferences settings = getSharedPreferences(mApplication.getSharedPreferences(),
						        MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("lastState", Global.States.get(position).Id);
						// commit writes synchronously, so the choice is saved before this screen
						// finishes.
						editor.commit();
						
					// The store screen gets a position in Global.States rather than the State
					// itself, so it reads from the same cached list.
					startActivity(new Intent(StateListActivity.this, StoreListActivity.class)
							.putExtra("statePostion", position));
				    finish();
				}
			});

		} else {

			mProgressLayout.setVisibility(View.INVISIBLE);
			mStateList.setVisibility(View.INVISIBLE);

			mErrorTextView.setVisibility(View.VISIBLE);
			mErrorTextView.setText(mErrorMessage);
		}
	}

	/**
	 * Fetches the list off the main thread. On failure, Global.States stays null and mErrorMessage
	 * holds text for the user. onPostExecute runs on the main thread and calls showStates, which
	 * shows either the list or that message.
	 */
	private class StateListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (Global.States == null) {

				try {
					Global.States = XMLOperation.getStatesJSON(statePath);
				} catch (SocketTimeoutException e) {
					mErrorMessage = "Connection to the list has timed out. Try again later.";
				} catch (UnknownHostException e) {
					mErrorMessage = "Cannot connect to the web host. Check your data connection and try again.";
				} catch (Exception ex) {
					// Any other exception passes on its own message, which may be null.
					mErrorMessage = ex.getMessage();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showStates();
		}
	}

	/**
	 * Reads Global.States on every call and keeps no copy of it. getItemId always returns 0, so
	 * the click handler identifies rows by position only.
	 */
	public class StateAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public StateAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return Global.States.size();
		}

		@Override
		public Object getItem(int position) {
			return Global.States.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.state_list_item, parent,
						false);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.stateTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(Global.States.get(position).State);

			return convertView;
		}
	}

	static class ViewHolder {
		TextView text;
	}

}
