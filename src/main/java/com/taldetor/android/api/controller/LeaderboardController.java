package com.taldetor.android.api.controller;

import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.Leaderboard;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.LeaderboardService;
import com.taldetor.android.net.RequestObserver;

/**
 * Fetches leaderboards for the app held by the Taldetor singleton.
 */
public class LeaderboardController {
	LeaderboardService lbService; 
	public LeaderboardController() {
		lbService = new LeaderboardService();
	}
	
	/**
	 * The app comes from Taldetor.getInstance(), so the singleton must already hold an app. Note
	 * that the service takes user before profile, which is the reverse of this signature.
	 */
	public Leaderboard getLeaderboard(String leaderboardType, String appMode, String subAppUID, Profile profile, User user, int limit, RequestObserver ro){
		Taldetor taldetor = Taldetor.getInstance();
		Application app = taldetor.getApp();
		
		return lbService.getLeaderboad(app, appMode, subAppUID, user, profile, leaderboardType, limit,ro);
	}
}
