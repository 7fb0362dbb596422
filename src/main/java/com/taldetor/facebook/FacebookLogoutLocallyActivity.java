/*
 * Logs the user out of Facebook on this device with no screen of its own: it clears the SDK's
 * cookies and the stored session, then returns RESULT_OK and finishes at once.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FacebookLogoutLocallyActivity extends Activity{
	
	public static final String TAG = "FacebookLogoutLocallyActivity - ";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		
		// A failing analytics call is caught so the logout below still runs.
		try{
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance() ;
			tracker.trackPageView("fb_logout_locally");
			}catch(Exception e){
				e.printStackTrace();
			}
	    
		Util.clearCookies(this);
		SessionStore.clear(this);
		
        setResult(Activity.RESULT_OK);
		finish();
    }
}
