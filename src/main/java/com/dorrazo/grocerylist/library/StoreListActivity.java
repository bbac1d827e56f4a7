/*
 * Lists the stores of the state chosen on the previous screen and sends the user on according to
 * the store picked. It reuses the state list layout with a new title, and reads the stores from
 * Global.States at the position given in the "statePostion" extra. A store whose Id is "coupons"
 * opens CouponListActivity with the state's Region. On a non-pro build, the "all" store first
 * shows a dialog, and only its second button goes on. Every other store opens GroceryListActivity
 * directly with the store and state positions.
 */
package com.dorrazo.grocerylist.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.dorrazo.grocerylist.library.data.Store;

public class StoreListActivity extends TrackedActivity {

    private ListView mStoreListView;
    private Store mstore;
    private RelativeLayout mProgressView;
    private int mStatePosition;
    private Button mBackButton;
	private IApplication mApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as StateListActivity, so the view ids below are the state list's
        // ids.
        setContentView(R.layout.state_list);
        
        mApplication = (IApplication) getApplication();
        mStoreListView = (ListView) findViewById(R.id.stateListView);
        mProgressView = (RelativeLayout) findViewById(R.id.progressLayout);
            
        TextView storeText = (TextView) findViewById(R.id.titleTextView);
        storeText.setText(R.string.select_store);
        
        mBackButton = (Button)findViewById(R.id.backButton);
        mBackButton.setOnClickListener(mBackButtonListener);

        // The key "statePostion" matches the one StateListActivity puts. getInt returns 0 when the
        // key is absent.
        mStatePosition = getIntent().getExtras().getInt("statePostion");
        
        // Global.States is gone when the system re-creates this screen in a new process: pick the
        // state again.
        if (Global.States == null) {
            startActivity(new Intent(this, StateListActivity.class));
            finish();
            return;
        }
        
        // The adapter and the click handler both index Global.States with mStatePosition, so they
        // are set up only after the null check above has passed.
        StoreAdapter storeAdapter = new StoreAdapter(this);
        mStoreListView.setAdapter(storeAdapter);
        mStoreListView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mStoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, final int position, long id) {

                // Store Ids are compared as strings. "coupons" and "all" are special entries; any
                // other Id, and "all" on a pro build, goes to the final branch.
                if (Global.States.get(mStatePosition).Stores.get(position).Id.equals(
                        "coupons")) {
                    startActivity(new Intent(StoreListActivity.this, CouponListActivity.class)
                    .putExtra("region", Global.States.get(mStatePosition).Region));
                    finish();
                } else if (Global.States.get(mStatePosition).Stores.get(position).Id
                        .equals("all") && !mApplication.getBuildVersion().equals("pro")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(StoreListActivity.this);
 
                    alert.setMessage("The Searchable All-In-One list is a PAID app function" +
                    		". It is now available in the FREE app as well by viewing an Ad first!");
 
                    // The empty handler just lets the dialog close, so the user stays on the store
                    // list.
                    alert.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                     });
 
                     // Passes the same two extras as an ordinary store choice, then closes the
                     // store list.
                     alert.setNeutralButton("OK, View the Ad", new  DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            
                            startActivity(new Intent(StoreListActivity.this, GroceryListActivity.class)
                            .putExtra("storePosition", position)
                            .putExtra("statePosition", mStatePosition));
                            finish();
                        }
                    });
 
                    alert.show();
                    
                } else {
                	
                	// The outgoing keys "storePosition" and "statePosition" are spelled
                	// differently from the incoming "statePostion", so the next screen must read
                	// these exact names.
                	startActivity(new Intent(StoreListActivity.this, GroceryListActivity.class)
                    .putExtra("storePosition", position)
                    .putExtra("statePosition", mStatePosition));
                	finish();
                }
            }
        });
    }
    
	private View.OnClickListener mBackButtonListener = new View.OnClickListener() { 		
		@Override
		public void onClick(View v) {
			finish();
		}    	
    };

    /**
     * Count, items and row names come from the chosen state's Stores list on each call, with no
     * copy held here.
     */
    public class StoreAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private Context mContext;

        public StoreAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return Global.States.get(mStatePosition).Stores.size();
        }

        @Override
        public Object getItem(int position) {
            return Global.States.get(mStatePosition).Stores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.state_list_item, parent,
                        false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.stateTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row shows the store's Name, using the row layout and text view id from the
            // state list.
            holder.text.setText(Global.States.get(mStatePosition).Stores.get(position).Name);

            return convertView;
        }
    }

    /**
     * A separate holder from the one nested in StateListActivity; each adapter casts tags to its
     * own activity's ViewHolder.
     */
    static class ViewHolder {
        TextView text;
    }
}
