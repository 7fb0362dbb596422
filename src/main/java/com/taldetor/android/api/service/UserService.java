/*
 * Talks to the server by appending query strings to Constants.serverUrl and reading JSON replies
 * through NetUtils. addOrUpdateUser runs on its own thread and collects device and app details to
 * register the account. It then passes the reply to initData, which caches each section under the
 * application scope or falls back to the cached copy, and sets the resulting models on the
 * Taldetor singleton. initFromCache runs the same initData path with an empty reply. The profile
 * and friend methods block on the network, turn the reply arrays into results, catch JSONException
 * and return whatever they had built by then.
 */
package com.taldetor.android.api.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.taldetor.android.L;
import com.taldetor.android.api.Constants;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.factory.AchievementFactory;
import com.taldetor.android.api.factory.ApplicationCatalogFactory;
import com.taldetor.android.api.factory.ApplicationFactory;
import com.taldetor.android.api.factory.PlayerFactory;
import com.taldetor.android.api.factory.ProfileFactory;
import com.taldetor.android.api.factory.UserFactory;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.Friend;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.User;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
	private static final String TAG = "UserService - ";
	/**
	 * Prefix of the per-app, per-profile preference file names built in getPreference.
	 */
	private static final String PREF_PREFIX = "sinUserPref_";

	/**
	 * Synchronously sends a registerUser query built from the given email and name plus device,
	 * SIM and app details. Any exception is printed and the empty JSONObject is returned, and the
	 * reply is not passed through initData, so no model or cache changes here.
	 */
	public JSONObject register(final Context context, String userEmail, String userName) {
		final String url = Constants.serverUrl + "?query=registerUser";
		JSONObject jsonResponse = new JSONObject();
		try {

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String network_country = telephonyManager.getNetworkCountryIso(); //Network Country iso code
			String network_operator = telephonyManager.getNetworkOperatorName(); //Network operator name
			String sim_country = telephonyManager.getSimCountryIso(); //get ISO country code
			String sim_operator = telephonyManager.getSimOperatorName(); //SIM operator name
			Integer api_level = ReflectionUtils.getStaticFieldAsInteger(android.os.Build.VERSION.class, "SDK_INT");
			String developer_app = "";
			Resources res = context.getResources();
			// phone_type carries the app's socialType string resource, not a telephony value.
			developer_app = res.getString(ResManager.getResStringId(context, "socialType"));
			String phone_manufacturer = ReflectionUtils.getStaticFieldAsString(Build.class, "MANUFACTURER");
			String phone_model=ReflectionUtils.getStaticFieldAsString(Build.class, "MODEL");
			
			Application application = Taldetor.getInstance().getApp();
			Taldetor taldetor = Taldetor.getInstance();
			String subAppUID = taldetor.getCurrentSubAppUID();
			// Email, name, model, operator names and manufacturer are URL-encoded as UTF-8, while
			// country codes, app fields and the API level go in raw; subAppUID falls back to the
			// app UID when none is set, and sim_operator passes through String.valueOf, so a null
			// name is sent as the text null.
			String data = "&email=" + URLEncoder.encode(userEmail, "UTF-8")
			+ "&name=" + URLEncoder.encode(userName, "UTF-8") 
			+ "&appUID=" + application.getAppUID()
			+ "&appType=" + application.getType()
			+ "&appPackage=" + application.getAppPackage()
			+ "&subAppUID=" + (subAppUID == null ? application.getAppUID() : subAppUID)
			+ "&appMode=" + taldetor.getCurrentAppMode()
			+ "&phone_model=" + URLEncoder.encode(phone_model,"UTF-8")
			+ "&phone_api_level=" + api_level
			+ "&phone_network_country=" + network_country
			+ "&phone_network_operator=" + URLEncoder.encode(network_operator,"UTF-8")
			+ "&phone_sim_country=" + sim_country
			+ "&phone_sim_operator=" + URLEncoder.encode(String.valueOf(sim_operator),"UTF-8")
			+ "&phone_type=" + developer_app//socialType resource
			+ "&phone_manufacturer=" + URLEncoder.encode(phone_manufacturer,"UTF-8");
			L.d("data= ",data);
			L.d(TAG, "registerUser() - addOrUpdateUser " + url + data);
			// jsonResponse keeps its empty default unless this call returns, which is what the
			// caller gets on any earlier failure.
			jsonResponse = NetUtils.getToJson(url+data);
			L.d(TAG, "registerUser() - jsonResponse:", jsonResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		L.d("addUser response--", jsonResponse);
		return jsonResponse;
	}
	
	/**
	 * Returns at once; the request, the cache update and both callbacks run on a new thread, so
	 * rObserver and the Taldetor listeners are called off the caller's thread.
	 */
	public void addOrUpdateUser(final Context context, final String userEmailAccount, final RequestObserver rObserver) {
		
		Thread thr = new Thread() {
			
			@Override 
		public void run() {
			final String url = Constants.serverUrl + "?query=addUser";
			String userName;
			if (userEmailAccount.indexOf("@") > 0) {
				userName = userEmailAccount.substring(0, userEmailAccount
						.lastIndexOf("@"));
			} else {
				userName = userEmailAccount;
			}
			JSONObject jsonResponse = new JSONObject();
			try {
				
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String network_country = telephonyManager.getNetworkCountryIso(); //Network Country iso code
				String network_operator = telephonyManager.getNetworkOperatorName(); //Network operator name
				String sim_country = telephonyManager.getSimCountryIso(); //get ISO country code
				String sim_operator = telephonyManager.getSimOperatorName(); //SIM operator name
				Integer api_level = ReflectionUtils.getStaticFieldAsInteger(android.os.Build.VERSION.class, "SDK_INT");
				String developer_app = "";
				
				Resources res = context.getResources();
				developer_app = res.getString(ResManager.getResStringId(context, "socialType"));
				String phone_manufacturer = ReflectionUtils.getStaticFieldAsString(Build.class, "MANUFACTURER");
				String phone_model=ReflectionUtils.getStaticFieldAsString(Build.class, "MODEL");
				Application application = Taldetor.getInstance().getApp();
				Taldetor taldetor = Taldetor.getInstance();
				String subAppUID = taldetor.getCurrentSubAppUID();
				// A stored profileId of 0, the default when none is saved, means no profileId
				// parameter is sent; initData saves the id once a Player arrives.
				int profileId = taldetor.getSharedPreferences(TaldetorScopes.APPLICATION, null, null).getInt("profileId", 0);
				
				String data = "&email=" + URLEncoder.encode(userEmailAccount, "UTF-8")
					+ "&name=" + URLEncoder.encode(userName, "UTF-8")
					+ (profileId == 0 ? "" :  ("&profileId=" + profileId))
					+ "&appUID=" + application.getAppUID()
					+ "&appType=" + application.getType()
					+ "&appPackage=" + application.getAppPackage()
					+ "&subAppUID=" + (subAppUID == null ? application.getAppUID() : subAppUID)
					+ "&appMode=" + taldetor.getCurrentAppMode()
					+ "&phone_model=" + URLEncoder.encode(phone_model,"UTF-8")
					+ "&phone_api_level=" + api_level
					+ "&phone_network_country=" + network_country
					+ "&phone_network_operator=" + URLEncoder.encode(network_operator,"UTF-8")
					+ "&phone_sim_country=" + sim_country
					+ "&phone_sim_operator=" + URLEncoder.encode(String.valueOf(sim_operator),"UTF-8")
					+ "&phone_type=" + developer_app//socialType resource
					+ "&phone_manufacturer=" + URLEncoder.encode(phone_manufacturer,"UTF-8");
				L.d("data= ",data);
				L.d(L.LOGTAG, "addOrUpdateUser()-  " + url + data);
				 jsonResponse = NetUtils.getToJson(url+data);
				// initData runs before onSuccess and notifyListeners, so both see the updated
				// Taldetor models. An exception in any step goes to onError together with the
				// response held so far, which may still be the empty default.
				initData(context,jsonResponse);
				rObserver.onSuccess(jsonResponse);
				Taldetor.getInstance().notifyListeners();
				L.d("addUser response--", jsonResponse);
			} catch (Exception e) {
				e.printStackTrace();
				rObserver.onError(jsonResponse,e);
			}
		}
		};
		thr.start();
		
	}

	/**
	 * An empty reply makes every section in initData fall back to its cached copy, so the models
	 * are restored without a network call; a null context is fine because initData never reads it.
	 */
	public void initFromCache(){
		L.d(TAG,"initFromCache() - preloading user state from cache..");
		try {
			initData(null, new JSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each section follows one rule: if the reply lacks it or its key field (appUID, email,
	 * playerId, level, versionCode) is empty, the cached copy is read; otherwise the reply copy is
	 * cached. A model is set only when the chosen JSON has a non-empty key field, so an empty
	 * cache leaves the current model untouched.
	 */
	private void initData(Context context, JSONObject jsonResponse)  throws JSONException {

		ApplicationController aCtrl = new ApplicationController();
		Taldetor taldetor = Taldetor.getInstance();

		JSONObject appJson = jsonResponse.optJSONObject("App");
		if(appJson == null || appJson.optString("appUID").equals("")) {
			appJson = aCtrl.getJsonObjForKey("App", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - reading from cache appJson:", appJson.toString());
		}
		else if(appJson != null && appJson.optString("appUID") != null) {
			aCtrl.putJsonObjForKey("App", appJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - put into cache appJson:", appJson.toString());
		}
		
		if(appJson != null&&!appJson.optString("appUID").equals("")){
			Application app = ApplicationFactory.createApplication(appJson);
			taldetor.setApp(app);
		}
		
		JSONObject userJson = jsonResponse.optJSONObject("User");
		if(userJson == null || userJson.optString("email").equals("")) {
			userJson = aCtrl.getJsonObjForKey("User", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - reading from cache userJson:", userJson.toString());
		}
		else {
			aCtrl.putJsonObjForKey("User", userJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - put into cache userJson:", userJson.toString());
		}
				
		if(userJson != null && !userJson.optString("email").equals("")) {
			User user = UserFactory.createUser(userJson);
			taldetor.setUser(user);
		}
		
		JSONObject playerJson = jsonResponse.optJSONObject("Player"); 
		if(playerJson == null || playerJson.optString("playerId").equals("")) {
			playerJson = aCtrl.getJsonObjForKey("Player", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - reading from cache playerJson:", playerJson.toString());
		}
		else {
			aCtrl.putJsonObjForKey("Player", playerJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - put into cache playerJson:", playerJson.toString());
		}		

		if(playerJson != null && !playerJson.optString("playerId").equals("")) {
			Player player = PlayerFactory.createPlayer(playerJson);
			taldetor.setPlayer(player);
			// The player's profile id is persisted so that the next addOrUpdateUser sends it as
			// profileId; commit writes it before returning.
			int profileId = player.getProfile().getId();
			taldetor.getSharedPreferences(TaldetorScopes.APPLICATION, null, null).edit()
				.putInt("profileId", profileId).commit();
		}

		// AppCatalog falls back to the cache only when the array is absent, not when it is empty,
		// and the catalog is built and set from the resulting array with no key check.
		JSONArray appCatalogJson = jsonResponse.optJSONArray("AppCatalog");
		if(appCatalogJson == null) {
			appCatalogJson = aCtrl.getJsonArrayForKey("AppCatalog", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - reading from cache appCatalogJson:", appCatalogJson.toString());
		}
		else {
			aCtrl.putJsonArrayForKey("AppCatalog", appCatalogJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - put into cache appCatalogJson:", appCatalogJson.toString());
		}
		
		ApplicationCatalog appCatalog = ApplicationCatalogFactory.createApplicationCatalog(appCatalogJson);
		taldetor.setAppCatalog(appCatalog);
	
		// The reply and cache key is lastAchievment, exactly as written here.
		JSONObject lastAchievementJson = jsonResponse.optJSONObject("lastAchievment");
		if(lastAchievementJson == null || lastAchievementJson.optString("level").equals("")) {
			lastAchievementJson = aCtrl.getJsonObjForKey("lastAchievment", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - reading from cache lastAchievementJson:", lastAchievementJson.toString());
		}
		else {
			aCtrl.putJsonObjForKey("lastAchievment", lastAchievementJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - put into cache lastAchievementJson:", lastAchievementJson.toString());
		}
			
		if(lastAchievementJson != null && !lastAchievementJson.optString("level").equals("")) {
			Achievement lastAchievement = AchievementFactory.createAchievement(lastAchievementJson);
			taldetor.setLastAchievement(lastAchievement);
		}
		
		JSONObject appConfigJson = jsonResponse.optJSONObject("AppConfig");
		if(appConfigJson == null || appConfigJson.optString("versionCode").equals("")) {
			appConfigJson = aCtrl.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - reading from cache AppConfig:", appConfigJson.toString());
		}
		else {
			aCtrl.putJsonObjForKey("AppConfig", appConfigJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "initData - put into cache AppConfig:", appConfigJson.toString());
		}
		
		// the server may switch debug logging on, never off
		if(appConfigJson!=null&&!appConfigJson.optString("d").equals("")&&appConfigJson.optString("d") != null){
			int debugMode;
			try {
				// optInt gives 0 for a value that is not numeric, so only a d of 1 enables
				// logging.
				debugMode = appConfigJson.optInt("d");
				L.debugLogEnabled=(L.debugLogEnabled)?L.debugLogEnabled:(debugMode==1);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The file name joins the prefix, the app UID and the profile id, e.g. app UID abc and profile
	 * 3 give sinUserPref_abc_3, so each profile of each app gets its own private preferences.
	 */
	public SharedPreferences getPreference(Context context, Profile profile, Application app) {
		return context.getSharedPreferences(PREF_PREFIX + app.getAppUID() + "_" + profile.getId(), Context.MODE_PRIVATE);
	}	
	
	/**
	 * profileImagePath is not used; this delegates to the five-argument updateUserProfileName with
	 * a null email and password, so only the name is sent.
	 */
	public List<Profile> updateProfile(int profileId, int userId,
			String profileName, String profileImagePath){
		return updateUserProfileName(profileId,userId,profileName,null,null);
	}
	
	/**
	 * Returns the user's full profile list from the reply when the status is ok, and null for any
	 * other status or a malformed reply. The one-argument URLEncoder.encode uses the platform
	 * default charset.
	 */
	public List<Profile> addUserProfile(int userId, int appId,String profileName, String picUrl){
		List<Profile> userProfiles = null;
		String url = Constants.serverUrl + "?query=addProfile";
		String data = "&userId=" + userId + "&appId=" + appId
					+ "&profileName=" + URLEncoder.encode(profileName)
					+ "&picUrl=" + URLEncoder.encode(picUrl);
		L.d(TAG, "addUserProfile() - url:", url, data);
		JSONObject jsonResponse = NetUtils.getToJson(url + data);
		try {
			if(jsonResponse.getString("status").equals("ok")){
				userProfiles = new ArrayList<Profile>();
				JSONArray profilesJsonArray = jsonResponse.getJSONArray("userProfiles");
				for(int i=0;i<profilesJsonArray.length(); i++){
					userProfiles.add(ProfileFactory.createProfile(profilesJsonArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * email and password are optional and are appended only when non-null.
	 */
	public List<Profile> updateUserProfileName(int profileId, int userId,
			String profileName , String email , String password){
		List<Profile> userProfiles = null;
		String url = Constants.serverUrl + "?query=updateUserProfileName";
		
		String data = "&userId=" + userId + "&profileId=" + profileId
					+ "&profileName=" + URLEncoder.encode(profileName);
		if (email!=null){
			data+="&email="+URLEncoder.encode(email);
		}
		// the password is kept out of the log
		String logData = data;
		if (password!=null){
			data+="&password="+URLEncoder.encode(password);
		}
		L.d(L.LOGTAG, "updateUserProfileName() -  " + url + logData);
		JSONObject jsonResponse = NetUtils.getToJson(url + data);
		try {
			if(jsonResponse.getString("status").equals("ok")){
				userProfiles = new ArrayList<Profile>();
				JSONArray profilesJsonArray = jsonResponse.getJSONArray("userProfiles");
				for(int i=0;i<profilesJsonArray.length(); i++){
					userProfiles.add(ProfileFactory.createProfile(profilesJsonArray.getJSONObject(i)));
				}
				
			}
			// A nok status throws IllegalArgumentException out to the caller, because only
			// JSONException is caught here; any other status returns null.
			if(jsonResponse.getString("status").equals("nok")){
				throw new IllegalArgumentException("Profile exist");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	/**
	 * Same request and handling as the five-argument overload, without email or password.
	 */
	public List<Profile> updateUserProfileName(int profileId, int userId,
			String profileName){
		List<Profile> userProfiles = null;
		String url = Constants.serverUrl + "?query=updateUserProfileName";
		
		String data = "&userId=" + userId + "&profileId=" + profileId
					+ "&profileName=" + URLEncoder.encode(profileName);
		L.d(L.LOGTAG, "updateUserProfileName() -  " + url + data);
		JSONObject jsonResponse = NetUtils.getToJson(url + data);
		try {
			if(jsonResponse.getString("status").equals("ok")){
				userProfiles = new ArrayList<Profile>();
				JSONArray profilesJsonArray = jsonResponse.getJSONArray("userProfiles");
				for(int i=0;i<profilesJsonArray.length(); i++){
					userProfiles.add(ProfileFactory.createProfile(profilesJsonArray.getJSONObject(i)));
				}
				
			}
			if(jsonResponse.getString("status").equals("nok")){
				throw new IllegalArgumentException("Profile exist");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * Unlike the name updates, no status is checked: the list is built from userProfiles whenever
	 * that array is present, and null is returned if it is missing.
	 */
	public List<Profile> updateUserProfilePic(int profileId, int userId,String picUrl){
		List<Profile> userProfiles = null;
		String url = Constants.serverUrl+"?query=uploadUserProfilePic";
		String data = "&userId=" + userId 
					+ "&profileId=" + profileId
					+ "&picUrl=" + URLEncoder.encode(picUrl);
		JSONObject jsonResponse = NetUtils.getToJson(url+data);
		try {
			JSONArray profilesJsonArray = jsonResponse.getJSONArray("userProfiles");
			userProfiles = new ArrayList<Profile>();
			for(int i=0;i<profilesJsonArray.length();i++){
				userProfiles.add(ProfileFactory.createProfile(profilesJsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;	
	}
	
	/**
	 * The list is created before the array is read, so this never returns null; it is empty when
	 * the reply has no userProfiles array.
	 */
	public List<Profile> deleteProfile(int profileId, int userId){
		List<Profile> userProfiles = null;
		String url = Constants.serverUrl+"?query=deleteProfile";
		String data = "&profileId=" + profileId
					 + "&userId=" + userId;
		JSONObject jsonResponse = NetUtils.getToJson(url+data);
		try {
			userProfiles = new ArrayList<Profile>();
			JSONArray profilesJsonArray = jsonResponse.getJSONArray("userProfiles");
			for(int i=0;i<profilesJsonArray.length(); i++){
				userProfiles.add(ProfileFactory.createProfile(profilesJsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * Joins the emails with commas, e.g. [a@x, b@y] becomes a@x,b@y, and returns the ones the
	 * server lists under emails. An empty input sends an empty string, and a reply without emails
	 * gives an empty list.
	 */
	public List<String> suggestFriend(List<String> emails){
		String emailsStr = "";
		List<String> emailsHasTaldetorAccount = new ArrayList<String>();
		for(int i=0; i<emails.size(); i++){
			emailsStr	+= emails.get(i);
			if(i < emails.size() - 1)
				emailsStr += ",";
		}
		String url = Constants.serverUrl + "?query=suggestFriend";
		String data = "&emailsStr=" + URLEncoder.encode(emailsStr);
		JSONObject jsonResponse = NetUtils.getToJson(url +data);
		try {
			JSONArray userHasSocAccJsonArray = jsonResponse.getJSONArray("emails");
			for(int j=0; j<userHasSocAccJsonArray.length(); j++){
				emailsHasTaldetorAccount.add(userHasSocAccJsonArray.getString(j));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emailsHasTaldetorAccount;
	}
	
	/**
	 * The reply must be a top-level array; each element becomes a Friend, and a parse error stops
	 * the loop, keeping the friends read so far.
	 */
	public ArrayList<Friend> getFriends(int userProfileId){
		ArrayList<Friend> frinedsList = new ArrayList<Friend>();
		String url = Constants.serverUrl + "?query=getFriends";
		String data = "&userProfileId=" + userProfileId;
		JSONArray jsonArray = NetUtils.getToJsonArray(url + data);
		try {
			for(int i=0; i<jsonArray.length(); i++){
				frinedsList.add(new Friend(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return frinedsList;
	}
	
	/**
	 * True only when the reply status is ok; a missing status field leaves the result false.
	 */
	public boolean addFriend(int fromUserProfileId, int toUserProfileId){
		boolean success = false;
		String url = Constants.serverUrl + "?query=addFriend";
		String data = "&fromUserProfileId=" + fromUserProfileId
					+ "&toUserProfileId=" + toUserProfileId;
		JSONObject jsonResponse = NetUtils.getToJson(url + data);
		try {
			if(jsonResponse.getString("status").equals("ok")){
				success = true;
			}else {
				success = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
}
