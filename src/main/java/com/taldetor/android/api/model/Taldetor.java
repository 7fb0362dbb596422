/*
 * Holds process-wide SDK state in one lazily created instance: the session, user, player,
 * application record, loaded properties, controllers and listeners. The static init must run
 * first. It builds the session, loads taldetor.properties from assets, compares the installed
 * version code with the stored one, and starts analytics if configured. It then reads cached user
 * data unless this is a fresh install, resolves an account identity, and asks the user controller
 * to add or update the guest user. Later calls read the cached AppConfig through the application
 * controller and build SharedPreferences names from the app UID, scope, mode and profile id.
 */
package com.taldetor.android.api.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.api.TaldetorListener;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.TaldetorShutdownHook;
import com.taldetor.android.api.TaldetorStartupHook;
import com.taldetor.android.api.controller.AchievementController;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.controller.GiftController;
import com.taldetor.android.api.controller.LeaderboardController;
import com.taldetor.android.api.controller.UserController;
import com.taldetor.android.api.service.Server;
import com.taldetor.android.api.service.UserService;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Signer;
import com.taldetor.android.util.StringEncrypter;
import com.taldetor.android.util.ThemeManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class Taldetor {

    /**
     * Joined with the app_name_short string resource to name the preferences file that
     * loadAccountIdentity reads the account email from.
     */
    private static final String PREFFERENCE_FILE_PREFIX = "sinPref";

    /**
     * Keys looked up in taldetor.properties; of these, this class itself reads only
     * googleAnalytics and cacheRootPath.
     */
    public static final String PROP_KEY_USE_DEBUG_LOG = "useDebugLog";
    public static final String PROP_KEY_GOOGLE_ANALYTICS = "googleAnalytics";
    public static final String PROP_KEY_APP_UID = "appUID";
    public static final String PROP_KEY_CACHE_ROOT = "cacheRootPath";
    public static final String PROP_KEY_APP_SIGNATURE = "appSignature";
    public static final String PROP_KEY_APP_TYPE = "appType";
    public static String serverUrl = "http://server.example/android/taldetor/";

    private static final String TAG = "Taldetor - ";
    /**
     * Created by init or getInstance, whichever runs first, and reused by every later init call.
     */
    private static Taldetor instance = null;
    /**
     * Set only after init gets past loading properties, so an init that throws leaves it false and
     * a later call runs the whole setup again.
     */
    private static boolean started = false;
    /**
     * These three are set by checkAppVersion from the version code stored in preferences.
     */
    public static boolean freshInstall = false;
    public static boolean updateInstall = false;
    public static int versionCode = 0;

    // DATA
    private Bundle bundle = new Bundle();
    private Properties props = new Properties();
    private ArrayList<TaldetorListener> listeners = new ArrayList<TaldetorListener>();
    private Context context = null;
    /**
     * Replaced during static init by a signer keyed with the app UID.
     */
    private Signer signer = new Signer("Taldetor");
    private StringEncrypter ecprypter = new StringEncrypter("Taldetor");
    private ThemeManager theme = null;

    private Session session = null;
    private Leader leader = null;
    private User user = null;
    private Player player = null;
    private Application app = null;
    private ApplicationCatalog appCatalog = null;
    private Achievement lastAchievement = null;

    private ApplicationController appController = new ApplicationController();
    private UserController userController = new UserController();
    private AchievementController achievementController = new AchievementController();
    private LeaderboardController leaderboardController = new LeaderboardController();
    private GiftController giftController = new GiftController();

    /**
     * Used until static init receives a non-null shutdown hook.
     */
    private TaldetorShutdownHook shutdownHook = new TaldetorShutdownHook() {
        @Override
        public void onShutdown(Context context) {
            L.d("Default ShutdownHook does nothing..");
        }
    };

    /**
     * Initializes the shared instance: session, properties, application data, analytics and the guest user
     * @param context - context of app
     * @param force - if true, force reinitializtion
     */
    public static void init(Context context, String appUID, String atype,
            TaldetorStartupHook startupHook, TaldetorShutdownHook shutdownHook, RequestObserver nestedObserver, boolean force) throws InstantiationException {
        // Runs once unless force is true; forcing rebuilds session, bundle, properties and app on
        // the same instance, while listeners and controllers are kept.
        if(!started || force) {
            if(instance==null) {
                instance = new Taldetor();
            }
            //creating app session:
            instance.session = new Session(context, null);
            // The session must be registered here because the user is read back through
            // Session.getSession() further down.
            Session.setSession(instance.session);

            instance.bundle = new Bundle();
            instance.context = context.getApplicationContext();
            // The cast requires the application context to be an android.app.Application,
            // otherwise it throws ClassCastException.
            instance.theme = new ThemeManager((android.app.Application) instance.context);

            if(shutdownHook != null) {
                instance.shutdownHook = shutdownHook;
            }


            if(startupHook!=null) {
                // The startup hook runs before properties are loaded and before the user is read
                // from the session.
                startupHook.onStartup(context);
            }

            instance.user = Session.getSession().getUser();
            // The email is blanked here and filled in later by loadAccountIdentity.
            instance.user.setEmail("");
            Profile profile = new Profile();
            profile.setName("guest");
            profile.setPicUrl("nopic");
            instance.player = new Player();
            instance.player.setProfile(profile);

            instance.props = new Properties();
            try {
                InputStream in = context.getAssets().open("taldetor.properties");
                try {
                    instance.props.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A missing or unreadable properties asset surfaces as InstantiationException, and
                // started stays false.
                throw new InstantiationException(e.getMessage());
            }

            instance.app = new Application();
            instance.app.setAppUID(appUID);
            instance.app.setType(atype);
            instance.app.setAppPackage(context.getPackageName());

            instance.signer = new Signer(instance.app.getAppUID());

            // Must come before the freshInstall check below, which reads the flag this call sets.
            instance.checkAppVersion(context, appUID);

            // Analytics starts only when the googleAnalytics property is non-empty; trackEvent
            // relies on props having been loaded just above.
            if(!"".equals(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, ""))){
                // Start the tracker in manual dispatch mode...
                GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                tracker.start(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, ""), instance.context);
                trackEvent("flow", "start", "start");
            }

            // Set before the cache load and identity lookup, so getInstance calls made from them
            // do not log the not-started warning.
            started = true;

            // On a fresh install the stored version was 0, so there is no cached user to read.
            if(!freshInstall) {
                new UserService().initFromCache();
            }

            instance.loadAccountIdentity();

            // Sends the identity chosen by loadAccountIdentity as the guest user's email.
            instance.userController.addOrUpdateUser(context, "Guest", instance.getUser().getEmail(), nestedObserver);
        }
    }

    /**
     * Alternate setup with a fixed server URL and an App record; it does not set started, the
     * application field, the user or the player.
     */
    public void init(Context context, String appID, String appPackage) {
        Server server = null;
        try {
            server = new Server(new URL("http://server.example/android_apps_test/controller.php"));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }

        session = new Session(context, server);

        App app = new App(appID, appPackage);
        Session.setSession(session);
        Session.getSession().setApp(app);

        props = new Properties();
        try {
            InputStream in = context.getAssets().open("taldetor.properties");
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A properties read failure here is rethrown unchecked rather than as
            // InstantiationException.
            throw new RuntimeException(e.getMessage());
        }

        checkAppVersion(context, appID);

    }

    public boolean isUpdateAvailable() {
        JSONObject jsonObj = null;
        if(jsonObj!=null) {
            jsonObj.optString("versionCode", "").equals("");
        }

        // Reads the cached AppConfig in application scope; no network call is made here.
        jsonObj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
        L.d(TAG, "isUpdateAvailable() - reading from cache AppConfig:", jsonObj);

        boolean available = false;
        // An absent or empty versionCode means no update. For example, installed code 5 and cached
        // "7" give 5 < 7, so true, but only once a context has been set.
        if(jsonObj!=null && !jsonObj.optString("versionCode", "").equals("")) {
            int sversionCode = jsonObj.optInt("versionCode");
            available |= (versionCode < sversionCode && context!=null);
        }

        return available;
    }

    public JSONObject getAppConfigJson() {
        return instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
    }

    public String getAdProvider() {
        JSONObject jsonObj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
        L.d(TAG, "getAdProvider() - reading from cache AppConfig:", jsonObj);

        // Falls back to "ADSENSE" when AppConfig is missing or its adProvider is empty.
        return jsonObj!=null && !jsonObj.optString("adProvider", "").equals("") ? jsonObj.optString("adProvider") : "ADSENSE";
    }

    public String getMarketQuery() {
        JSONObject jsonObj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
        L.d(TAG, "getMarketQuery() - reading from cache AppConfig:", jsonObj);

        // Falls back to "ExampleStudio" when AppConfig is missing or marketQuery is empty.
        return jsonObj!=null && !jsonObj.optString("marketQuery", "").equals("") ? jsonObj.optString("marketQuery") : "ExampleStudio";
    }

    public String getKeyWords() {
        JSONObject jsonObj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
        L.d(TAG, "getKeyWords() - reading from cache AppConfig:", jsonObj);

        // Falls back to "games" when AppConfig is missing or keyWords is empty.
        return jsonObj!=null && !jsonObj.optString("keyWords", "").equals("") ? jsonObj.optString("keyWords") : "games";
    }

    /**
     * Picks the first usable identity in this order: a stored account email that contains "@",
     * then the telephony device id, then ANDROID_ID, then the constant "notfound". It stores the
     * encrypted form under the TALDETOR scope and sets the plain form as the user's email.
     */
    private void loadAccountIdentity()
    {
        String identity = null;
        // 1. try to get email
        String prefId = "";

        // Without an app_name_short resource no email is read, and the lookup falls through to the
        // device id.
        if (ResManager.isResIdExists(context, "string", "app_name_short")) {
                    prefId = PREFFERENCE_FILE_PREFIX + "_" +
                            context.getString(ResManager.getResId(context, "string", "app_name_short"));

                SharedPreferences prf = context.getSharedPreferences(prefId, Context.MODE_PRIVATE);
                identity = prf.getString("accountEmail", "");
        }

        // 2. try to get imei
        if(identity == null || "".equals(identity) || identity.indexOf("@")<0) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            identity = tm.getDeviceId();
        }

        if(identity == null) {
            identity = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            L.d(TAG, "loadAccountIdentity loading from secureSettings identity:", identity);
        }

        if(identity == null) {
            identity = "notfound";
            L.d(TAG, "loadAccountIdentity failed loading assigning constant to avoid null pointer identity:", identity);
        }

        StringEncrypter se = new StringEncrypter("Taldetor");
        L.d(TAG, "loadAccountIdentity identity:", identity);
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("identity", se.encrypt(identity));
            // A failure to encrypt or store is only logged; the user's email is still set below.
            appController.putJsonObjForKey("accounIdentity", jObj, TaldetorScopes.TALDETOR, null, null);
        } catch (Exception e) {
            L.e(TAG, "failed loading account identity - ", e);
        }

        user.setEmail(identity);
    }

    /**
     * Never returns null: it creates a bare instance if needed, but before init that instance has
     * no context, session or app.
     */
    public static Taldetor getInstance() {
        if(!started) L.w(TAG, "getInstance() Taldetor CONTEXT NOT STARTED !!!");
        if(instance == null) {
            instance = new Taldetor();
        }
        return instance;
    }

    public static boolean isStarted() {
        return started;
    }



    public void addListener(TaldetorListener l) {
        listeners.add(l);
    }

    /**
     * Calls listeners in the order they were added; a listener added twice is called twice.
     */
    public void notifyListeners() {
        for(TaldetorListener l: listeners) {
            l.onChange();
        }
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Uses a preferences file named after the app UID. A stored 0 means fresh install; stored 3
     * with installed 4 gives freshInstall false and updateInstall true.
     */
    private void checkAppVersion(Context context, String appUID) {
        SharedPreferences prefs = context.getSharedPreferences(appUID, Context.MODE_PRIVATE);
        int sversionCode = prefs.getInt("versionCode", 0);

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            freshInstall = sversionCode==0;
            versionCode = info.versionCode;
            updateInstall = info.versionCode > sversionCode && !freshInstall;
            L.i(TAG, "checkAppVersion() - versionCode:"+info.versionCode+" storeVersionCode:"+sversionCode+" freshInstall:"+freshInstall+" updateInstall:"+updateInstall);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Always writes back the current versionCode, so the next start compares against this
        // run's version.
        prefs.edit().putInt("versionCode", versionCode).commit();
    }




    public User getUser() {
        return user;
    }

    /**
     * Copies email and id into the session's user object instead of replacing it; profiles are
     * copied only when the given list is non-empty, so an empty list keeps the existing ones.
     */
    public void setUser(User user) {
        User u = Session.getSession().getUser();
        L.d(TAG, "userEmail:", user.getEmail(), " localUserEmail:", this.user.getEmail());
        u.setEmail(user.getEmail());
        u.setId(user.getId());
        if(user.getProfiles()!=null && !user.getProfiles().isEmpty()) {
            u.setProfiles(user.getProfiles());
        }
    }

    public Leader getLeader() {
        return leader;
    }

    public void setLeader(Leader leader) {
        this.leader = leader;
    }

    public ApplicationCatalog getAppCatalog() {
        return appCatalog;
    }

    public void setAppCatalog(ApplicationCatalog appCatalog) {
        this.appCatalog = appCatalog;
    }

    /**
     * Rejects data for a different package; otherwise copies only icon, name and the two totals,
     * keeping the local UID, type and package.
     */
    public void setApp(Application app) {
        if (!app.getAppPackage().equals(this.app.getAppPackage()))
            throw new RuntimeException("Taldetor registration faild!! wrong app data received in response!!! \nlocal package:"+this.app.getAppPackage()+" remote package:"+app.getAppPackage());

        this.app.setIcon(app.getIcon());
        this.app.setName(app.getName());
        this.app.setTotalUsers(app.getTotalUsers());
        this.app.setTotalFans(app.getTotalFans());
    }

    public Application getApp() {
        return app;
    }

    public Player getPlayer() {
        return player;
    }

    public String getCacheDirRoot() {
        // Defaults to "Taldetor/.cache" when cacheRootPath is not set.
        return props.getProperty(PROP_KEY_CACHE_ROOT, "Taldetor/.cache");
    }

    public String getGlobalProfileKey() {
        return "sKey_" + player.getProfile().getId();
    }

    public String getProfileKey() {
        // App UID "abc" with profile id 42 gives "sKey_abc_42"; a player with a profile must be
        // set.
        return "sKey_" + app.getAppUID() + "_" + player.getProfile().getId();
    }

    /**
     * Builds "sKey_" plus the app UID, or the scope name for TALDETOR scope, then optional "_mode"
     * and "_subUID", and for PROFILE scope "_" plus the profile id. For example, APPLICATION
     * scope, mode "m" and no sub UID give "sKey_<uid>_m". The scope must not be null.
     */
    public String getAppKey(TaldetorScopes scope, String appMode, String appSubUID) {
        if(app==null) throw new IllegalStateException("app can't be null");

        String key = "sKey_" + (!TaldetorScopes.TALDETOR.equals(scope)?app.getAppUID():scope.toString()) + (appMode==null?"":"_"+appMode) + (appSubUID==null?"":"_"+appSubUID);

        if(scope.equals(TaldetorScopes.PROFILE)){
            if(player==null) throw new IllegalStateException("player can't be null when scope is profile");
            if(player.getProfile()==null) throw new IllegalStateException("player.profile can't be null when scope is profile");
            key += "_" + player.getProfile().getId();
        }
        return key;
    }

    public SharedPreferences getSharedPreferences(TaldetorScopes scope, String appMode, String appSubUID)
    {
        String key = getAppKey(scope, appMode, appSubUID);
        // Each distinct key becomes its own private preferences file.
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    public void setPlayer(Player player) {
        L.d(TAG,"player received from server", player.getProfile().getName());
        this.player = player;
    }

    public Achievement getLastAchievement() {
        return lastAchievement;
    }

    public void setLastAchievement(Achievement lastAchievement) {
        this.lastAchievement = lastAchievement;
    }

    public Context getAndroidApplicationContext() {
        return context;
    }

    public DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public Properties getProps() {
        return props;
    }

    /**
     * Does nothing when the analytics property is empty or no context is set; needs an existing
     * instance. Each page view is dispatched at once, since the tracker was started in manual
     * dispatch mode.
     */
    public static void trackPageView(String pageName)
    {
        if("".equals(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, "")) || instance.context==null) return;
        try
        {
            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
            tracker.trackPageView(pageName);
            tracker.dispatch();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(String category, String action, String label)
    {
        // Same guards and immediate dispatch as trackPageView; the event value is always 1. Errors
        // are printed, not thrown.
        if("".equals(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, "")) || instance.context==null) return;
        try
        {
            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
            tracker.trackEvent(category, action, label, 1);
            tracker.dispatch();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only after a successful init and does not reset started, so a later init without force
     * does nothing. Errors from stopping the tracker are ignored.
     */
    public static void shutdown()
    {
        if(started) {
            L.d(TAG, "shutdown() called");
            if(instance.shutdownHook!=null && instance.context != null) {
                instance.shutdownHook.onShutdown(instance.context);
            }

            try
            {
                GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                tracker.stop();
            }catch (Exception e) {
            }
        }
    }
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    }

    public Signer getSigner() {
        return signer;
    }

    public boolean isFreshInstall() {
        return freshInstall;
    }

    public boolean isUpdateInstall() {
        return updateInstall;
    }

    public ApplicationController getAppController() {
        return appController;
    }

    public UserController getUserController() {
        return userController;
    }

    public AchievementController getAchievementController() {
        return achievementController;
    }

    public LeaderboardController getLeaderboardController() {
        return leaderboardController;
    }

    public GiftController getGiftController() {
        return giftController;
    }

    public void setCurrentAppMode(String appMode) {
        // Mode and sub-app UID are kept in the profile-keyed preferences file, so each app and
        // profile pair has its own values.
        SharedPreferences sp = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
        sp.edit().putString("appMode", appMode).commit();
    }

    public String getCurrentAppMode() {
        // Returns null when no mode has been stored.
        return getCurrentAppMode(null);
    }

    public String getCurrentAppMode(String defaultMode)
    {
        SharedPreferences sp = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
        return sp.getString("appMode", defaultMode);
    }

    public void setCurrentSubAppUID(String appSubUID) {
        SharedPreferences sp = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
        sp.edit().putString("appSubUID", appSubUID).commit();
    }

    public String getCurrentSubAppUID() {
        L.d(TAG,"getCurrentSubAppUID() profileKey:", instance.getProfileKey());
        SharedPreferences sp = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
        // Returns null when no sub-app UID has been stored.
        return sp.getString("appSubUID", null);
    }

    /**
     * @param theme the theme to set
     */
    public void setTheme(ThemeManager theme) {
        this.theme = theme;
    }

    /**
     * @return the theme
     */
    public ThemeManager getTheme() {
        return theme;
    }

    public static String getServerUrl()
    {
        return serverUrl;
    }

    public Session getSession()
    {
        return session;
    }

}
