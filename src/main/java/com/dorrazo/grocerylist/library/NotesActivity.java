/*
 * Shows the notes text passed in through the "notes" extra, lets the user edit it, and returns the
 * edited text as the activity result. The back button and the system back key both go through
 * done(), so either way the result is set before the screen closes. A banner ad is loaded only
 * when the build version is not "pro", and it is destroyed along with the activity.
 */
package com.dorrazo.grocerylist.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class NotesActivity extends TrackedActivity {

    private IApplication mApplication;
    AdView adView;
    private EditText mNotesText;
    Button mBackButton;
 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);

        mApplication = (IApplication) getApplication();
        if (!mApplication.getBuildVersion().equals("pro")) {

            // adView is looked up only on this path, so it stays null on pro builds.
            adView = (AdView)findViewById(R.id.adView);
        
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
        }
        
        // The starting intent must carry extras, or getExtras() returns null here.
        String notes = getIntent().getExtras().getString("notes");
        
        mNotesText = (EditText)findViewById(R.id.notesEditText);
        mNotesText.setText(notes);
        
        mBackButton = (Button)findViewById(R.id.backButton);
        mBackButton.setOnClickListener(mBackButtonListener);
    }
    
    private View.OnClickListener mBackButtonListener = new View.OnClickListener() { 		
 		@Override
 		public void onClick(View v) {
 			done();
 		}    	
     };
     
     @Override 
     public void onBackPressed() {
    	 done();
     }

     @Override
     public void onDestroy() {
         // The null check covers pro builds, where no ad view was ever looked up or loaded.
         if (adView != null) {
             adView.destroy();
         }
         super.onDestroy();
     }
     
     /**
      * Sends back the current text of the field, not the text that was passed in. setResult must
      * come before finish() for the caller to receive RESULT_OK with the new notes.
      */
     public void done() {
    	 Intent resultIntent = new Intent();    	
 		
 		resultIntent.putExtra("notes", mNotesText.getText().toString());		       
     	setResult(RESULT_OK, resultIntent);
     	finish();
     }
}
