/*
 * Receives the install-referrer broadcast and parses its query-style referrer string into a
 * key/value map. When the from, to and campaign keys are all present, it reports them to a remote
 * endpoint with an asynchronous GET. formatReferrer does the parsing and returns null for a
 * rejected referrer, which onReceive logs and drops.
 */
package com.taldetor.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class InstallReferrerReceiver extends BroadcastReceiver{

	private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	private static final String TAG = "socialinanalytics - ";	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// Both the action and a non-null extra are required, so any other broadcast delivered here
		// is ignored without logging.
		if (INSTALL_ACTION.equals(intent.getAction()) && referrer != null) {
			Log.d(TAG, "Raw referrer:"+referrer);			
	        //example : referrer=from=12354&campaign=mygame&to=12345
			HashMap<String, String> referrerMap = formatReferrer(referrer);
			
			if(referrerMap != null){
				String url = "http://analytics.example/referrer.php?action=2";
				// The values are appended exactly as the split produced them, with no encoding.
				String params = "&from="+referrerMap.get("from")+"&to="+referrerMap.get("to")+"&campaign="+referrerMap.get("campaign");
				Log.d(TAG, "Formated referrer:"+params);
				
				NetUtils.getToJsonAsync(url+params, new RequestObserver(){

					@Override
					public void onSuccess(JSONObject response) {
						Log.d(TAG, "Submit success - "+response.toString());						
					}

					@Override
					public void onError(JSONObject response, Exception e) {
						Log.w(TAG, "Submit failed - "+response.toString());						
					}
				});
			} else {
				Log.w(TAG, "Badly formatted referrer, ignored");
			}
		}
	}

	static HashMap<String, String> formatReferrer(String referrer) {
		String[] params = referrer.split("&");
		HashMap<String, String> hashmap = new HashMap<String, String>();
		
        for (String paramPair : params) {
            String[] keyAndValue = paramPair.split("=");    
            // Parsing stops at the first pair that does not split into exactly key and value, such
            // as "a=b=c" or "flag". Every pair after it is dropped, so required keys that come
            // later count as missing.
            if (keyAndValue.length != 2) {break; }
            hashmap.put(keyAndValue[0], keyAndValue[1]);
        }
		
        boolean success = true;
        
        if(hashmap.get("from") == null){
        	success = false;
        }
        
        if(hashmap.get("to") == null){
        	success = false;
        }

        if(hashmap.get("campaign") == null){
        	success = false;
        }
        
        if(!success){
        	Log.w(TAG, "Badly formatted referrer missing campaign, from or to");       	
        }
		
		return success?hashmap:null;
	}


}
