/*
 * Decides whether this install passes a server-side check and reports the result through a
 * FlowObserver: onContinue for a pass, onContinue2 otherwise. A status cached in the
 * SharedPreferences file named by appUid skips the network when it is 200. Otherwise the package
 * file's checksum pair, the device id, appUid and the version code are posted asynchronously. The
 * reply's status is cached and then mapped to one of the two callbacks on the UI thread.
 */
package com.taldetor.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.ChecksumCRC32;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Pair;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class InstallValidator {

	public static void validate(final Activity activity, final String appUid, final FlowObserver flow) {
		
		// The default 301 makes a missing entry count as not validated, so the first run always
		// goes to the network.
		int status = activity.getSharedPreferences(appUid, 0).getInt("vstatus", 301); 
		
		if (status == 200) {
			flow.onContinue(null);
		} else {	
			
		
			try {
				String filename = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).sourceDir; 
				File f = new File(filename);
				if (f.isDirectory()) {
	    		
					File[] fileList = f.listFiles();
					for (File file : fileList ) {
					}
	    		
				} else {
					
					// The two values of the pair are sent as "f" and "s" in the order they come
					// back.
					Pair<Long, Long> checksum = ChecksumCRC32.doChecksum(filename);

					HashMap<String, String> kvPairs = new HashMap<String, String>();
					TelephonyManager telephonymanager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
					String d = telephonymanager.getDeviceId();
				
					kvPairs.put("d", d);
					kvPairs.put("a", appUid);
					kvPairs.put("f", String.valueOf(checksum.first));
					kvPairs.put("s", String.valueOf(checksum.second));
					kvPairs.put("v", String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionCode));
			
					NetUtils.postToJsonAsyc("https://service.example/services/validate.php", kvPairs, new RequestObserver() {
						
						@Override
						public void onSuccess(final JSONObject response) {
							
							// A reply without "status" goes to onContinue2 on the callback's own
							// thread and leaves the cached status untouched.
							if (!response.has("status")) {
								flow.onContinue2(null);
							} else {
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										int status = response.optInt("status");
										// Once 200 is stored, later calls finish at the cache
										// check; any other stored value means the next call checks
										// again.
										activity.getSharedPreferences(appUid, 0).edit().putInt("vstatus", status).commit();
										
										if (status == 200) {
											flow.onContinue(null);
										} else {
											flow.onContinue2(null);
										}						
									}
								});
								
							}
						}
						
						@Override
						public void onError(JSONObject response, Exception e) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Errors do not change the cached status, so the next validate
									// call retries the request.
									flow.onContinue2(null);
								}
							});
						}
					});
				}
				
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}
}
