/*
 * Shows a merchant's coupon page in a WebView. onCreate reads the merchant id from the launching
 * intent. It enables JavaScript, image loading, pop-up windows and on-device database, DOM and
 * cache storage, then loads a page whose query string carries the application's id and the
 * merchant id. Page progress drives the activity's progress bar, load errors show a toast, and
 * HTTP auth requests are only logged.
 */
package com.dorrazo.grocerylist.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public class CellFireActivity extends TrackedActivity {
	
	private WebView webview;
	private IApplication mApplication;
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cellfirewebviewlayout);
        
        // getExtras() is null when the intent has no extras, so the launcher must supply a
        // "merchantId" string.
        final String merchantID = getIntent().getExtras().getString("merchantId");
                
        final Activity activity = this;
        webview = (WebView) findViewById(R.id.WebView);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        mApplication = (IApplication)getApplication();
        
        // getDir creates the private directory when it is absent, and its path is where the
        // WebView keeps its databases.
        File baseDir = getDir("dorrazo", MODE_PRIVATE);
        webview.getSettings().setDatabaseEnabled(true);
		webview.getSettings().setDatabasePath(baseDir.getAbsolutePath());
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAppCacheEnabled(true);
        
        webview.setWebChromeClient(new WebChromeClient() {
            
        	public void onProgressChanged(WebView view, int progress) {
                // The WebView reports 0 to 100 while Activity.setProgress expects 0 to 10000, so
                // 50% becomes 5000.
                activity.setProgress(progress * 100);
            }
        	
        	@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
            	// Any page asking for more database space gets a fixed quota of 200000 bytes,
            	// whatever size it estimated.
            	quotaUpdater.updateQuota(200000);
			}
        	
        });
        
        webview.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Error! "+errorCode + " " + failingUrl + " " + description, Toast.LENGTH_LONG).show();
            }
            
			 public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm){
			 	Log.w("QMobile Demo", "Got Auth Req " + host + " " + realm);
			 }
        });
        webview.loadUrl("https://www.cellfire.com/mobile/?cfm_tlc="+ mApplication.getCellFireId()  +"&cfm_appName=Grocery Smarts&cfm_console=1&cfm_guest=1&cfm_merchantId=" + merchantID);        
    }

}
