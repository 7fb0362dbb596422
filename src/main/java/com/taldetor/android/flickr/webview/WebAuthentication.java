/*
 * Shows the auth URL from the "query" extra in a full-screen WebView on the mobile Flickr host. On
 * the back key it returns RESULT_OK with the "method" extra it was given, which FlickrOAuth uses
 * to resume its operation.
 */
package com.taldetor.android.flickr.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebAuthentication extends Activity {
	public static final String TAG = "WebAuthentication - ";
	public String method = "";
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.authentication);
	
		Intent i = getIntent();
		Bundle b = i.getExtras();
		String url = b.getString("query");
		method = b.getString("method");
		
		url = url.replace("www.flickr.com", "m.flickr.com");
		
		WebView wv = (WebView) findViewById(R.id.webview);		
		// Returning false keeps every link inside this WebView instead of handing it to another
		// app.
		wv.setWebViewClient(new WebViewClient() { 
        public boolean shouldOverrideUrlLoading(WebView view, String url){
        	return false;
         }
		});
		
		WebSettings ws = wv.getSettings();								
		// JavaScript is turned on for the pages loaded in this WebView.
		ws.setJavaScriptEnabled(true);
		
		wv.loadUrl(url);
		
		Log.d(TAG , url);
	}
	
	/**
	 * RESULT_OK is sent on back whatever happened in the page. The caller then attempts the token
	 * exchange with its stored frob.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.w(TAG , "Finishing WebAuthentication Activity...");
			Intent intent = new Intent();
			intent.putExtra("method", method);
			setResult(RESULT_OK,intent);
			finish();			
		}		
		return super.onKeyDown(keyCode, event);
	}
}
