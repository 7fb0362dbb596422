/*
 * Fetches a leaderboard from the main server with one GET query built from the app, mode, user,
 * profile, type and limit. The "leaderboard" object of the reply goes to
 * LeaderboardFactory.craeteLeaderboard. The method returns null when that key is missing or
 * unparsable, since JSONException is caught and only printed.
 */
package com.taldetor.android.api.service;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.factory.LeaderboardFactory;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.Leaderboard;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardService {

	public Leaderboard getLeaderboad(Application app, String appMode, String subAppUID, User user, Profile profile, String leaderboardType, int limit, RequestObserver ro) {
		Leaderboard lb = null;
		String baseUrl = Constants.serverUrl + "?query=getLeaderboad" ;
		// subAppUID is optional: when it is null its parameter is left out entirely; the other
		// values are joined as given, without URL encoding.
		String params = "&appType=" + app.getType() 
						+ "&appUID=" + app.getAppUID()
						+ "&appMode=" + appMode
						+ (subAppUID==null?"":"&subAppUID="+subAppUID)
						+ "&profileId=" + profile.getId()
						+ "&userId=" + user.getId()
						+ "&leaderBoadType=" + leaderboardType
						+ "&limit=" + limit;
		
		JSONObject json = NetUtils.getToJson(baseUrl + params);
		
		try {
			JSONObject leaderboardJson = json.getJSONObject("leaderboard");
			lb = LeaderboardFactory.craeteLeaderboard(leaderboardJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lb;
	}
	
}
