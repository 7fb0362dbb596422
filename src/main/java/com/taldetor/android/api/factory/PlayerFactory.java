/*
 * Converts a Player between JSON and the model, building the player's own profile, the
 * friendPlayed and friendsFans profile lists and the gamesPlayed application list through
 * ProfileFactory and ApplicationFactory. Parsing is strict for playerId, fan, userProfile and the
 * three arrays: each is read with get*, so a missing key throws JSONException, while totalPlays
 * defaults to 0.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFactory {
	public static Player createPlayer(JSONObject json) throws JSONException{
		Player player = new Player();
		
		int playerId = json.getInt("playerId");
		int totalPlays = json.optInt("totalPlays",0);
		// fan is an integer flag: 1 means true and any other number, such as 0 or 2, means false;
		// toJSON writes it back as 1 or 0.
		boolean isFan = (json.getInt("fan")==1)?true:false;
		Profile userProfile = ProfileFactory.createProfile(json.getJSONObject("userProfile"));				
		List<Profile> friendsPlayed = new ArrayList<Profile>();
		List<Profile> friendsFans = new ArrayList<Profile>();
		List<Application> gamesPlayed = new ArrayList<Application>();
		
		// The key is friendPlayed, singular, in both directions, while the list field is
		// friendsPlayed.
		JSONArray friendPlayedJsonArray = json.getJSONArray("friendPlayed");
		
		for(int i =0; i < friendPlayedJsonArray.length();i++){
			friendsPlayed.add(ProfileFactory.createProfile(friendPlayedJsonArray.getJSONObject(i)));
		}
		
		JSONArray friendsFansJsonArray = json.getJSONArray("friendsFans");
		
		for(int i =0; i < friendsFansJsonArray.length();i++){
			friendsFans.add(ProfileFactory.createProfile(friendsFansJsonArray.getJSONObject(i)));
		}
		
		JSONArray gamesPlayedJsonArray = json.getJSONArray("gamesPlayed");
		
		for(int i =0; i < gamesPlayedJsonArray.length();i++){
			gamesPlayed.add(ApplicationFactory.createApplication(gamesPlayedJsonArray.getJSONObject(i)));
		}

		
		player.setId(playerId);
		player.setTotalPlays(totalPlays);
		player.setFan(isFan);
		player.setProfile(userProfile);
		player.setFriendsPlayed(friendsPlayed);
		player.setFriendsFans(friendsFans);
		player.setGamesPlayed(gamesPlayed);
		
		return player;
	}
	
	public static JSONObject toJSON(Player player) throws JSONException{
		JSONObject playerJson = new JSONObject();
		
		playerJson.put("playerId", player.getId());
		
		playerJson.put("totalPlays", player.getTotalPlays());
		
		playerJson.put("fan", player.isFan()?1:0);
		
		playerJson.put("userProfile", ProfileFactory.toJSON(player.getProfile()));
		
		JSONArray friendsPlayedJsonArray = new JSONArray();
		
		for(int i =0; i <player.getFriendsPlayed().size();i++){
			friendsPlayedJsonArray.put(ProfileFactory.toJSON(player.getFriendsPlayed().get(i)));			
		}
		
		JSONArray friendsFansJsonArray = new JSONArray();
		
		for(int i =0; i <player.getFriendsFans().size();i++){
			friendsFansJsonArray.put(ProfileFactory.toJSON(player.getFriendsFans().get(i)));
		}
		
		JSONArray gamesPlayedJsonArray = new JSONArray();
		for(int i =0; i <player.getGamesPlayed().size();i++){
			// Games are written with ApplicationFactory.toJSON for a plain Application, whose icon
			// and count keys differ from those createApplication reads and which omits appId. A
			// written player read back therefore keeps each game's name, appUID, type and package,
			// but not its icon, counts or appId.
			gamesPlayedJsonArray.put(ApplicationFactory.toJSON(player.getGamesPlayed().get(i)));
		}
		
		playerJson.put("friendPlayed", friendsPlayedJsonArray);
		
		playerJson.put("friendsFans", friendsFansJsonArray);
		
		playerJson.put("gamesPlayed", gamesPlayedJsonArray);
		
		return playerJson;
	}
}
