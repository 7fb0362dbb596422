/*
 * App-wide singleton holding app identity, screen size, ad and market settings, user details and a
 * remote JSON configuration. start(Application) is meant to run first. It reads identity strings
 * from resources and sets up theme, logging, signer and analytics. fetchConfiguration then
 * downloads settings on a background task and passes them to every registered SinContextListener
 * under the shared lock. The built-in RemoteConfigListener copies this app's market query,
 * keywords, ad-restart flag and debug flag out of that JSON, and the static tracking helpers do
 * nothing until the context is started.
 */
package com.taldetor.android;

import android.app.Application;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Signer;
import com.taldetor.android.util.ThemeManager;
import com.taldetor.android.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinContext {

	public final static String PREFFERENCE_FILE_PREFIX = "sinPref_";
	private ArrayList<SinContextListener> contextListeners = null; 

	public final static String TAG = "SinContext - ";
	
	/**
	 * Created lazily by either getContext overload; start() and the listener both work on this
	 * instance rather than on any other object.
	 */
	private static SinContext context = null; 
	
	public static String serverUrl = "http://portal.example/android-apps/service.php";
	public static String appsUrl = "http://portal.example/";
	private String marketQuery = "PlayGameSite";
	/**
	 * Overwritten by SinPreferenceManager.loadPreferences from resources and later by
	 * RemoteConfigListener when the config names keywords.
	 */
	private String keyWords = "games";
	private boolean adRefreshForce = false;
	private int versionLatest = 0;
	
	/**
	 * Placeholder 10x10 until start() copies the real DisplayMetrics size.
	 */
	private int screenWidth = 10;
	private int screenHeight = 10;
	private String userAccount = null;
	private String userName = null;
	private JSONObject jsonConfig = null;
	
	public static final int REQUEST_GET_ACCOUTS = 123;
	
	private String appType = null;
	private String appId = null;
	private String appName = null;
	
	/**
	 * Guards the listener list and the setup block in start(); fetchConfiguration also holds it
	 * while notifying listeners.
	 */
	private Object lock = new Object();

	private boolean started = false;
	private SoundMethods soundAdapter = new SoundAdapter();
	private Application application = null;
	/**
	 * Replaced in start() by a Signer keyed on appType + appId, for example "puzzle" + "chess"
	 * gives "puzzlechess".
	 */
	private Signer signer = new Signer("SIGNER_SECRET");
	private ThemeManager theme = null;
	
	private boolean adsFree = false;
	
	private SinContext() {
		contextListeners = new ArrayList<SinContextListener>();
	}
	
	
	/**
	 * Method for backward compatibility
	 */
	@Deprecated
	public static SinContext getContext(Application application) {
		if (context == null) {
			context = new SinContext();
		}

		// Only the first non-null application fills in identity and starts a fetch. Passing null,
		// as SinPreferenceManager does, just returns the instance. This path never sets started,
		// theme, screen size, logging or analytics.
		if (context.application == null && application != null) {
			
			context.application = application;
			context.addListener(new RemoteConfigListener());

			
			context.appName = application.getString(ResManager.getResStringId(application, "app_name"));
			context.appType = application.getString(ResManager.getResStringId(application, "app_type"));
			context.appId = application.getString(ResManager.getResStringId(application, "app_name_short"));
			L.i(TAG, "call fetchConfiguration()");
			context.fetchConfiguration();
		}	
		
		return context;
	}

	public static SinContext getContext() {
		if (context == null) {
			context = new SinContext();
		}

		// Only warns; the instance is returned started or not.
		if (!context.started) {
			L.w(TAG, "SinContext not started !!!!");
		}
		
		return context;
	}

	public void start(Application application) {
		L.i(TAG, "start() called app:", application, " started:", context.started);
		// A later call does nothing, including ignoring its application argument.
		if (!context.started) { //start should be called only once

			synchronized (lock) {
				context.started = true;

				context.application = application;
				context.addListener(new RemoteConfigListener());
				
				context.appName = application.getString(ResManager.getResStringId(application, "app_name"));
				context.appType = application.getString(ResManager.getResStringId(application, "app_type"));
				context.appId = application.getString(ResManager.getResStringId(application, "app_name_short"));
				context.theme = new ThemeManager(application);
				
				DisplayMetrics dm = application.getResources().getDisplayMetrics();
				// started is already true here, so this getContext() call does not log the
				// warning.
				getContext().setScreenHeight(dm.heightPixels);
				getContext().setScreenWidth(dm.widthPixels);
				
				L.LOGTAG = context.appId;
				
				String debugLogStr = application.getString(ResManager.getResStringId(application, "props_debug_log_enabled"));
				// Debug logging is on only when the resource string is exactly "true";
				// RemoteConfigListener can later switch it on as well.
				L.debugLogEnabled = debugLogStr != null && debugLogStr.equals("true");
				signer = new Signer(context.appType + context.appId);

				GoogleAnalyticsTracker.getInstance().start(application.getString(ResManager.getResStringId(application, "props_google_analitics")),
						application);


				Utils.sendRemoteMessageAsync(application, "start");				

				trackEvent("flow", "start", "start");
				L.i(TAG, "start() L.debugLogEnabled:", L.debugLogEnabled, " contextStarted:", context.started);
				
				
			}
			
			// Runs after the synchronized block. Its background task takes the same lock to notify
			// listeners, including the RemoteConfigListener just added.
			context.fetchConfiguration();
		}
	}

	/**
	 * Clearing started turns trackPageView and trackEvent into no-ops and lets a later start()
	 * call run its setup again.
	 */
	public void stop() {
		if (context.started) {
			GoogleAnalyticsTracker.getInstance().stop();
			started = false;
		}
	}

	public static void trackPageView(String page) {
		
		// Exceptions from the tracker are printed and swallowed; dispatch sends each hit right
		// away instead of waiting for a batch.
		if (context != null && context.started) {	
			try {
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
				tracker.trackPageView(page);
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public static void trackEvent(String category, String action, String label) {
		// Uses 1 as the event value.
		trackEvent(category, action, label, 1);
	}
	
	public static void trackEvent(String category, String action, String label, int value) {
		
		if (context != null && context.started) {
		try {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.trackEvent(category, action, label, value);
			tracker.dispatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	public void addListener(SinContextListener l) {
		synchronized (lock) {
			contextListeners.add(l);		
		}
	}

	/**
	 * Builds the settings URL from the app_type and app_name_short resources, plus configVersion
	 * when that string resource exists. For example, puzzle, chess and 3 give
	 * settings.php?appType=puzzle&appId=chess&configVersion=3.
	 */
	private void fetchConfiguration() {
		new AsyncTask<Object, Void, Void>() {

			protected Void doInBackground(Object... arg0) {

				L.i(TAG, "fetchConfiguration");

				String promoVersion = null;

				if (ResManager.isResIdExists(application, "string", "configVersion")) {
					promoVersion = application.getString(ResManager.getResStringId(application, "configVersion"));
					L.d(TAG, "fetchConfiguration() - ", "promoVersion:", promoVersion);
				}		
				String appType = application.getString(ResManager.getResStringId(application, "app_type"));
				String appId = application.getString(ResManager.getResStringId(application, "app_name_short"));

				String url = "http://ads.example/android/settings.php?appType=" + appType + "&appId=" + appId;

				if (promoVersion != null) {
					url += "&configVersion=" + promoVersion;
				}

				L.i("Activity.loadAds() - fetch settings from url:", url);					
				jsonConfig = NetUtils.getToJson(url);
				


				// jsonConfig is assigned before listeners run, so getJsonConfig and
				// getMarketQueryForCategory already see the new value. Listeners run on the worker
				// thread while lock is held.
				synchronized (lock) {	
					for( SinContextListener l : contextListeners ) {
						l.onSinConfigurationChange(jsonConfig);
					}							
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Picks the category whose "category" equals app_type; if several match, the last one wins. It
	 * then applies every item whose "itemUri" equals app_name_short. A null config or any
	 * malformed entry throws, and the catch below stops the remaining updates.
	 */
	static class RemoteConfigListener implements SinContextListener {
		@Override
		public void onSinConfigurationChange(JSONObject jsonConfig) {
			try {
				
				L.d("BaseActivity.onSinConfigurationChange() - config:", jsonConfig);
				
				String appType = SinContext.context.application.getString(ResManager.getResStringId(SinContext.context.application, "app_type"));
				String appId = SinContext.context.application.getString(ResManager.getResStringId(SinContext.context.application, "app_name_short"));
				
				String marketQuery = jsonConfig.optString("marketQuery", null);

				// A missing marketQuery keeps the current value rather than clearing it.
				if (marketQuery != null) {
					SinContext.getContext().setMarketQuery(marketQuery);
				}
				
				JSONArray categoriesArray = jsonConfig.optJSONArray("categories");
				JSONArray itemsArray = null;
				
				if (categoriesArray != null) {
					for( int i = 0; i < jsonConfig.getJSONArray("categories").length(); i++ ) {
						if( categoriesArray.getJSONObject(i).getString("category").equals(appType) ) {
							itemsArray = categoriesArray.getJSONObject(i).getJSONArray("categoryItems");
						}
					}		
					
					if (itemsArray != null) {
						for ( int i = 0; i < itemsArray.length(); i++ ) {
							JSONObject jsonItem =  itemsArray.getJSONObject(i);
							
							if( jsonItem.getString("itemUri").equals(appId) ) {
								
								String keywords = jsonItem.optString("keyWords", null);
								
								if (keywords != null) {
									SinContext.getContext().setKeyWords(keywords);
								}

								// A missing adRestart reads as false, so an item without it clears
								// the flag. The debug flag applied afterwards can only switch
								// logging on, never off.
								Boolean adRefreshForce = jsonItem.optBoolean("adRestart", false);
								L.i("SinContext.adRestart:" + adRefreshForce);

								if (adRefreshForce != null) {
									SinContext.getContext().setAdRefreshForce(adRefreshForce);
								}
								
								// update logging
								L.debugLogEnabled = L.debugLogEnabled || jsonItem.optBoolean("d", false);
								
							}
						}
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();	
			}

		}
	}

	/**
	 * With no config yet it returns the current marketQuery. Otherwise it returns the first
	 * matching category's marketQuery, or "" when that key is missing. It returns null when
	 * nothing matches, "categories" is absent, or parsing fails.
	 */
	public String getMarketQueryForCategory(String category){
		if( jsonConfig == null ) {	// json is not stored yet, return the current market query
			return marketQuery;
		} else {			
			try {
				JSONArray categoriesArray = jsonConfig.optJSONArray("categories");
				if (categoriesArray != null) {
					for( int i = 0; i < jsonConfig.getJSONArray("categories").length(); i++ ) {
						if( categoriesArray.getJSONObject(i).getString("category").equals(category) ) {
							return categoriesArray.getJSONObject(i).optString("marketQuery");
						}
					}

				}
			} catch (Exception e) {
				// json not correct
				e.printStackTrace();
				L.e("SinContext.getMarketQueryForCategory() - Failed partsing json", e);
				return null; 
			}
		}
		return null; 
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	
	
	public String getMarketQuery() {
		return marketQuery;
	}
	public void setMarketQuery(String marketQuery) {
		this.marketQuery = marketQuery;
	}
	public String getKeyWords() {
		return keyWords;
	}
	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}
	

	
	public void setVersionLatest(int versionLatest) {
		this.versionLatest = versionLatest;
	}
	public int getVersionLatest() {
		return this.versionLatest;
	}
	
	
	public String getUserAccount() {
		return userAccount;
	}
	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public JSONObject getJsonConfig() {
		return jsonConfig;
	}
	public void setJsonConfig(JSONObject jsonConfig) {
		this.jsonConfig = jsonConfig;
	}

	/**
	 * Set by RemoteConfigListener from the item's adRestart value.
	 */
	public void setAdRefreshForce(boolean adRefreshForce) {
		this.adRefreshForce = adRefreshForce;
	}
	
	public Application getApplication() {
		return application;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppId() {
		return appId;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setSoundMethods(SoundMethods soundAdapter) {
		this.soundAdapter = soundAdapter;
	}

	public SoundMethods getSoundMethods() {
		return soundAdapter;
	}
	
	public boolean isAdRefreshForce() {
		return adRefreshForce;
	}
	
	/**
	 * Before start() this is the initial signer; afterwards it is the one keyed on appType +
	 * appId.
	 */
	public Signer getSigner() {
		return signer;
		
	}
	
	/**
	 * Null until start() creates it, unless setTheme is called first.
	 */
	public ThemeManager getTheme() {
		return theme;
	}

	public void setTheme(ThemeManager theme) {
		this.theme = theme;
	}

	public void setAdsFree(boolean adsFree) {
		this.adsFree = adsFree;
	}

	public boolean isAdsFree() {
		return adsFree;
	}



	
}
