/*
 * Keeps the list of promoted apps shared by the promo screen, loading it from a JSON cache and,
 * when online, refreshing it from a promo server. getContext hands out one lazily created
 * instance. getPromoApps fills the list from the cached array; a background thread downloads a new
 * array, drops apps that are installed or are this app itself, saves the filtered array and posts
 * a fresh list back through the Handler. Each time the list is set, loadPromoAppResources
 * prefetches the icon and screenshot images on another thread.
 */
package com.taldetor.android.promo;

import android.content.Context;
import android.os.Handler;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.JsonPersister;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoManager {

	private final String MARKET_URL = "http://market.example/android/market";
	private final String SERVER_URL = "http://promo.example/android/promo/index.php";
	private final String PROMO_APPS_JSON_ARRAY_KEY = "promo_apps_response"; 
	
	/**
	 * Replaced rather than edited on each load, so code holding an earlier reference keeps a
	 * consistent list.
	 */
	private ArrayList<PromoApp> promoApps = null;
	
	private static PromoManager context = null;
	
	private Handler handler = null;
	private Context appContext = null;
	
	private JsonPersister jsonHolder = new JsonPersister();
	
	public PromoManager() {
		if (handler == null) {
			// A Handler made this way binds to the looper of the thread that builds the manager,
			// so posted list updates run on that thread, and the first getContext call needs a
			// thread with a looper.
			handler = new Handler();
		}
	}

	/**
	 * Get promo manager context
	 */
	public static PromoManager getContext() {
		if (context == null) context = new PromoManager();
		return context;
	}
	/**
	 * Get promoApps list
	 */
	public ArrayList<PromoApp> getPromoApps() {
		return promoApps;
	}

	/**
	 * Cached entries are added at once. When online, a background thread fetches the apps, writes
	 * them back to the cache, and the main thread then puts them in place of the cached ones.
	 */
	public void getPromoApps(final Context appContext, final String appType, final String configVersion, final String appId) {
		this.appContext = appContext;
		// Starts as an empty list, so getRandomApp returns null until entries are added.
		promoApps = new ArrayList<PromoApp>();
		JSONArray respJSON = jsonHolder.getJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null);
		L.d("Json from chache---- ", respJSON);
		
				try {					
					// The network check only decides whether the refresh thread starts; the cached
					// entries below are added in either case.
					if (NetUtils.isNetworkAvailable(appContext)) {
						new Thread() {
							public void run() {		
								try {
									JSONArray tempArray = NetUtils.getToJsonArray(SERVER_URL+"?appType="+URLEncoder.encode(appType)+"&"+"configVersion="+URLEncoder.encode(configVersion)+"&"+"appId="+URLEncoder.encode(appId));
									L.d("Json from request ---- ", tempArray);
									JSONArray respJSON;
									// A null response leaves both the cache and the list
									// untouched.
									if (tempArray != null) {
										respJSON = new JSONArray();
										for (int i = 0; i < tempArray.length(); i++) {
											JSONObject tempObj = tempArray.getJSONObject(i);
											// Keeps an entry only if its package is not installed
											// and is not this app's own package; for example, of
											// three entries with one installed, two are kept.
											if (!Utils.isAppInstalled(appContext, tempObj.optString("package"))
						                            && !appContext.getPackageName().equals(tempObj.optString("package"))) {
												respJSON.put(tempObj);
						                    }
										}
										// An empty filtered array is stored as null, so
										// isJSONValid then reports no cache.
										jsonHolder.putJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, respJSON.length() == 0 ? null : respJSON);
										final ArrayList<PromoApp> fetched = new ArrayList<PromoApp>();
										for (int i = 0; i < respJSON.length(); i++) {
											JSONObject json = respJSON.getJSONObject(i);
											fetched.add(jsonToApp(json));
										}								
										handler.post(new Runnable() {
											public void run() {
												promoApps = fetched;
												loadPromoAppResources();
											}
										});
									}	
								} catch (Exception e) {
									e.printStackTrace();
								}					
							}
						}.start();
					}
					// respJSON here is the cached array read above, not the refresh thread's local
					// variable of the same name.
					if (respJSON!= null) {
						for (int i = 0; i < respJSON.length(); i++) {
							JSONObject json = respJSON.getJSONObject(i);
							promoApps.add(jsonToApp(json));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs even when parsing a cached entry throws, so images are prefetched for the
				// entries added before the failure.
				loadPromoAppResources();
			}
		
		
		
	}
	
	public boolean isJSONValid() {
		
		// Uses the appContext saved by getPromoApps, so getPromoApps must be called first.
		return jsonHolder.getJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null) != null;
	}
	
	public void clearCache() {
		jsonHolder.putJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null);		
	}
	
	private PromoApp jsonToApp(JSONObject json) {
		PromoApp app = new PromoApp();
		app.setAppName(json.optString("app_name"));
		app.setAppUid(json.optString("app_uid"));
		app.setAppPackage(json.optString("package"));
		app.setMessage(json.optString("message"));
		// The version keeps PromoApp's default when "v" is absent, and it becomes part of the
		// screenshot file name.
		if (json.has("v")) app.setVersion(json.optString("v"));
		// Image URLs come from the package name; for example, package p with version 2 gives
		// MARKET_URL/p/icon.png and MARKET_URL/p/screenshot_promo2.jpg.
		app.setIconUrl(MARKET_URL+"/"+app.getAppPackage()+"/icon.png"); 
		app.setScreenshotUrl(MARKET_URL+"/"+app.getAppPackage()+"/screenshot_promo"+app.getVersion()+".jpg");		
		return app;
	}
	
	private void loadPromoAppResources() {
		// Captures the current list, so a later reassignment of promoApps does not change what
		// this thread walks.
		final ArrayList<PromoApp> apps = promoApps;
		new Thread() {
			public void run() {
				for (int i = 0; i < apps.size(); i++) {
					PromoApp app = apps.get(i);
					SinContext.getContext().getSigner();
					String iconUrl = app.getIconUrl();
					String scrUrl = app.getScreenshotUrl();
					NetUtils.downloadImage(iconUrl, true);
					// Only the side effects of downloadImage are used; the returned images are
					// dropped.
					NetUtils.downloadImage(scrUrl, true);
				}
			}			
		}.start();		
	}
	
	public PromoApp getRandomApp() {
		PromoApp app = null;
		if (promoApps != null && promoApps.size() != 0) {
			// With min 0 the result is (int)(random * size); for example, a size of 3 gives 0, 1
			// or 2, which is always a valid index.
			int random = getRandom(0, promoApps.size());
			app = promoApps.get(random);
		}
		return app;		
	}
	
	private static int getRandom(int min, int max) {
		int randomNum = min + (int)(Math.random() * max);
		// Any result outside min..max falls back to min.
		if (randomNum < 0 || randomNum > max) {
			randomNum = min;
		}
		return randomNum;
	}
}
