/*
 * Keeps a profile's per-mode achievement list in a local JSON file and reconciles it with the
 * server; it also stores the current achievement and the selected sub-application. All persistence
 * goes through ApplicationController's file-backed methods under the PROFILE scope, and server
 * traffic goes through AchievementService. getAchivements reconciles by comparing list lengths,
 * while submitAchievement updates the local list first and then sends it. Both move the stored
 * current achievement through setAchievement.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.factory.AchievementFactory;
import com.taldetor.android.api.factory.ApplicationFactory;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Achievements;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationExt;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.service.AchievementService;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementController {

	private static final String TAG = "AchievementController - ";
	
	private AchievementService achService = new AchievementService();
	private ApplicationController appController = new ApplicationController();
	
	public AchievementController() {
	}
	
	/**
	 * Picks between the server list and the cached list using network availability and entry
	 * counts alone. A missing cache file reads as an empty array, so a non-empty server list
	 * always replaces it.
	 */
	public Achievements getAchivements(String appMode, String subAppUID) {
		final Taldetor sin = Taldetor.getInstance();
		final Profile profile = sin.getPlayer().getProfile();
		final Application app = sin.getApp();
		
		JSONArray localAchievementsJson = appController.getJsonArrayForKey("achievements", TaldetorScopes.PROFILE, appMode, subAppUID);

		Achievements achievs;
		
		if (NetUtils.isNetworkAvailable(Taldetor.getInstance().getAndroidApplicationContext())){
			achievs = achService.getAchivements(app, profile, appMode, subAppUID);	
			
			L.d(TAG,"localAchievementsJson.length():",localAchievementsJson.length()," achievs.getAchievementList().size():",achievs.getAchievementList().size());
						
				//SYNCHRONIZATION - 1 - if locally have less levels then update local player
				if (localAchievementsJson.length()<achievs.getAchievementList().size()) {
					final JSONArray localAchievementsJsonNew = new JSONArray();
					for (final Achievement a : achievs.getAchievementList()) {
						localAchievementsJsonNew.put(AchievementFactory.toJSON(a));
					}
					L.d(TAG, "synchronizing local achievements with achievements from server...");
					appController.putJsonArrayForKey("achievements", localAchievementsJsonNew, TaldetorScopes.PROFILE, appMode, subAppUID);
					
					if (localAchievementsJsonNew.length()>0) {
						try {
							//get last complete achivements and set current achievement to one after level up
							final Achievement lastCompleteAchievement = AchievementFactory.createAchievement(localAchievementsJsonNew.getJSONObject(localAchievementsJsonNew.length() - 1));
							Achievement notCompleteAchievement = new Achievement();
							notCompleteAchievement.setAppMode(lastCompleteAchievement.getAppMode());
							notCompleteAchievement.setLevel(lastCompleteAchievement.getLevel()+1);
							notCompleteAchievement.setProfile(lastCompleteAchievement.getProfile());
							
							L.d(TAG,"getAchivements() - update current achievement position while synchronizing to next level:",notCompleteAchievement.getLevel());
							
							// setAchievement keys by Taldetor's current mode and sub-app, not by
							// the appMode and subAppUID passed in here.
							setAchievement(notCompleteAchievement);
							
						} catch (JSONException e) {					
							e.printStackTrace();
						}
					}
				} else if (localAchievementsJson.length()!=achievs.getAchievementList().size()) {
					//SYNCHRONIZATION - 2 - if locally have more levels then update
					L.d(TAG, "synchronizing server achievements with local achievements...");
					// When the cache holds more entries, it is pushed to the server without
					// waiting. The returned object keeps the server's other fields but takes the
					// cached list.
					achService.submitAchievements(localAchievementsJson, app, appMode, subAppUID, profile, new RequestObserver() {
						
						@Override
						public void onSuccess(JSONObject response) {
							L.d(TAG,"synchronizing server achievements with local achievements - success");
						}
						
						@Override
						public void onError(JSONObject response, Exception e) {
							L.d(TAG,"synchronizing server achievements with local achievements - fail");
						}
					});				
					
					try {
						final ArrayList<Achievement> achievementList = new ArrayList<Achievement>();
						for (int i = 0; i < localAchievementsJson.length(); i++) {
							final Achievement localAchievement = AchievementFactory.createAchievement(localAchievementsJson.getJSONObject(i));;
							achievementList.add(localAchievement);
						}
						achievs.setAchievementList(achievementList);
					} catch (JSONException e) {					
						e.printStackTrace();
					}
				} 
				
		} else {
			
			L.d(TAG,"getAchivements() appMode:",appMode," no network will return achievements from local cache");
			
			// Offline, the result is assembled from the cache, and the maximum level comes from
			// the current application.
			achievs = new Achievements();

	
			ArrayList<Achievement> achList = null;

			// A parse failure ends the loop, leaving only the entries read before it in the list.
			try {
				achList = new ArrayList<Achievement>();
				for (int i = 0; i < localAchievementsJson.length(); i++) {
					final Achievement localAchievement = AchievementFactory.createAchievement(localAchievementsJson.getJSONObject(i));
					achList.add(localAchievement);
				}

			}  catch (Exception e) {
				e.printStackTrace();
			}
		
			achievs.setAchievementList(achList);			
			achievs.setMaxLevel(app.getMaxLevel());			
		}
		
		return achievs;
	}

	
	
	/**
	 * Compares the new entry with the cached entry of the same level, where a lower time wins. The
	 * cache is written first, then the current achievement is set, and then the full list, not
	 * just the new entry, is sent with ro.
	 */
	public void submitAchievement(Achievement newAchievement, String appMode, String subAppUID, RequestObserver ro) {
		final Taldetor sin = Taldetor.getInstance();
		final Profile profile = sin.getPlayer().getProfile();
		final Application app = sin.getApp();
		
		L.d(TAG,"submitAchievement() - submitLevel:", newAchievement.getLevel(), " submitTime:", newAchievement.getTime());
		
		final JSONArray localAchievementsJson = appController.getJsonArrayForKey("achievements", TaldetorScopes.PROFILE, appMode, subAppUID);
		boolean scoreFound = false;
		boolean highScore = false;
		final ArrayList<Achievement> achList = new ArrayList<Achievement>();
		
		// If a cached entry fails to parse, the loop stops there, and both flags reflect only the
		// entries before it.
		try {
			// locate achievement
			L.d(TAG,"submitAchievement() localAchievementsJson:", localAchievementsJson.toString());			
			
			for (int i = 0; i < localAchievementsJson.length(); i++) {				
				final Achievement localAchievement = AchievementFactory.createAchievement(localAchievementsJson.getJSONObject(i));
				//find score
				if (localAchievement.getLevel()==newAchievement.getLevel()) {
					scoreFound = true;
					// check if new score is better then current
					if (localAchievement.getTime()> newAchievement.getTime()){
						highScore = true;
						L.d(TAG, "submitAchievement() - found new High score! ");	
						achList.add(newAchievement);
						localAchievementsJson.put(i, AchievementFactory.toJSON(newAchievement));
					} else {
						achList.add(localAchievement);
					}
				} else {
					achList.add(localAchievement);
				}
			}
		}  catch (final Exception e) {
			e.printStackTrace();
		}
			
		
		//no new high score to submit
		if (scoreFound && highScore == false) {
			
		} else if (scoreFound && highScore == true) {
			// This runs when an equal level was found and beaten. When the level exists but is not
			// beaten, nothing is saved or sent and ro is never called.
			appController.putJsonArrayForKey("achievements", localAchievementsJson, TaldetorScopes.PROFILE, appMode, subAppUID);
			setAchievement(newAchievement);
			achService.submitAchievements(achList, app, appMode, subAppUID, profile, ro);
		} else if (!( scoreFound && highScore == false ) && !scoreFound){
			
			// new level to submit
			localAchievementsJson.put(AchievementFactory.toJSON(newAchievement));										
			// This runs only when no cached entry had this level, so the entry is appended to both
			// the cache and the list being sent.
			appController.putJsonArrayForKey("achievements", localAchievementsJson, TaldetorScopes.PROFILE, appMode, subAppUID);
			
			achList.add(newAchievement);									
			setAchievement(newAchievement);
			achService.submitAchievements(achList, app, appMode, subAppUID, profile, ro);
		}		
		
		
	}
	
	
	public boolean levelUp() {
		return true;		
	}

	//--SUBAPPS--
	
	public void setSubApp(ApplicationExt app) {
		// Stores the sub-app both in the in-memory bundle and on disk. Passing null clears both,
		// and the file is deleted rather than written.
		try {
			final Taldetor sin = Taldetor.getInstance();
			sin.getBundle().putSerializable("subApp", app);
			
			if (app == null) {
				setSubAppJson(null);
			} else {
				setSubAppJson(ApplicationFactory.toJSON(app));
			}
			L.d(TAG,"setApp() - appUID:", app == null ? null : app.getAppUID());			
		} catch (final JSONException e) {			
			e.printStackTrace();
		}
	}
	
	public void setSubAppJson(JSONObject subAppJson) {
		appController.putJsonObjForKey("subApp", subAppJson, TaldetorScopes.PROFILE, null, null);
	}

	
	public ApplicationExt getSubApp() {
		final Taldetor sin = Taldetor.getInstance();

		// The bundle copy is checked first, and the file is read only when the bundle has none.
		// The parsed result is not put back into the bundle, so each such call rereads the file.
		ApplicationExt aExt = (ApplicationExt) sin.getBundle().getSerializable("subApp");
		
		if (aExt == null) {
			JSONObject subAppJson = getSubAppJson();
			// getJsonObjForKey returns an empty object for a missing or unreadable file, so an
			// empty object means no sub-app is stored.
			if (subAppJson!=null && subAppJson.length()>0) {
				aExt =  ApplicationFactory.createApplicationExt(subAppJson);					
			} else {
				aExt = null;
			}
		}
		
		return aExt;
	}
	
	
	public JSONObject getSubAppJson() {
		final Taldetor sin = Taldetor.getInstance();
		return appController.getJsonObjForKey("subApp", TaldetorScopes.PROFILE, null, null);
	}
	
	
	
	//--ACHIEVEMENT--

	public void setAchievement(Achievement achievement) {
		JSONObject achievementJson = null;
		// A null achievement becomes a null JSON value, which deletes the stored file instead of
		// writing one.
		if (achievement!=null) {
			achievementJson = AchievementFactory.toJSON(achievement);
		}

		setAchievementJson(achievementJson);
	}
	
	public void setAchievementJson(JSONObject achievementJson) {
		L.d(TAG, "setAchievement() +++++++++++++++++++++++++++++++++++++",achievementJson);

		final Taldetor sin = Taldetor.getInstance();
		// The mode and sub-app used for the key are read from Taldetor at call time, not taken as
		// arguments.
		appController.putJsonObjForKey("achievement", achievementJson, TaldetorScopes.PROFILE,
				sin.getCurrentAppMode(), sin.getCurrentSubAppUID());
	}

	
	
	public Achievement getAchievement() {
		JSONObject achievementJson = getAchievementJson();
		// An empty object stands for no stored file, and a parse failure also returns null.
		if (achievementJson!=null && achievementJson.length()>0){
			try {
				return AchievementFactory.createAchievement( achievementJson );
			} catch (JSONException e) {			
				e.printStackTrace();
			}
		} 
		return null;
	}
	
	public JSONObject getAchievementJson() {
		final Taldetor sin = Taldetor.getInstance();
		return appController.getJsonObjForKey("achievement", TaldetorScopes.PROFILE, sin.getCurrentAppMode(),
				sin.getCurrentSubAppUID());
	}

	
	/**
	 * Deletes the cached list by writing null, then asks the service to reset the server copy.
	 */
	public void resetAchievements(final Application app, String appMode, String subAppUID, final Profile profile, RequestObserver observer) {
		//reset achievements in local cache
		appController.putJsonArrayForKey("achievements", null, TaldetorScopes.PROFILE, appMode, subAppUID);		
		//reset achievements in server
		achService.resetAchievements(app, appMode, subAppUID, profile);
	}

}
