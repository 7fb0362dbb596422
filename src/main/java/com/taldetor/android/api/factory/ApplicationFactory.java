/*
 * Maps applications between JSON and two model types: the basic Application and ApplicationExt,
 * which adds state, version and maxLevel. Reading uses opt*, so missing keys become empty strings
 * or 0 and never throw; writing uses put and passes on JSONException.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationExt;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationFactory {
	
	/**
	 * Reads iconUrl, numUsers and numFans, while toJSON writes icon, totalUsers and totalFans and
	 * leaves out appId, so JSON from toJSON read back here keeps name, appUID, type and package
	 * but loses those four values.
	 */
	public static Application createApplication(JSONObject json){
		Application application = new Application();
		
		application.setName(json.optString("name"));
		application.setAppUID(json.optString("appUID"));
		application.setIcon(json.optString("iconUrl"));
		application.setType(json.optString("type"));
		application.setTotalUsers(json.optInt("numUsers"));
		application.setTotalFans(json.optInt("numFans"));
		application.setAppPackage(json.optString("package"));
		application.setAppId(json.optInt("appId"));
		
		return application;
	}
	
	public static JSONObject toJSON(Application application) throws JSONException{
		JSONObject appJson= new JSONObject();
		
		appJson.put("name", application.getName());
		appJson.put("appUID", application.getAppUID());
		appJson.put("icon", application.getIcon());
		appJson.put("type", application.getType());
		appJson.put("totalUsers", application.getTotalUsers());
		appJson.put("totalFans", application.getTotalFans());
		appJson.put("package", application.getAppPackage());
		
		return appJson;
	}
	
	public static ApplicationExt createApplicationExt(JSONObject json){
		ApplicationExt application = new ApplicationExt();
		
		application.setName(json.optString("name"));
		application.setAppUID(json.optString("appUID"));
		application.setIcon(json.optString("iconUrl"));
		application.setType(json.optString("type"));
		application.setTotalUsers(json.optInt("numUsers",0));
		application.setTotalFans(json.optInt("numFans",0));
		application.setAppPackage(json.optString("package"));
		// A missing state falls back to AVAILABLE; a present value must match an ApplicationStates
		// constant exactly, since valueOf throws IllegalArgumentException for any other string,
		// including one that differs only in case.
		String state = json.optString("state", Application.ApplicationStates.AVAILABLE.toString());
		application.setState(state==null?Application.ApplicationStates.AVAILABLE:
					Application.ApplicationStates.valueOf(state));
		application.setVersion(json.optInt("v"));
		application.setMaxLevel(json.optInt("maxLevel"));
		
		return application;
	}
	
	public static JSONObject toJSON(ApplicationExt application) throws JSONException{
		JSONObject appJson= new JSONObject();
		
		appJson.put("name", application.getName());
		appJson.put("appUID", application.getAppUID());
		appJson.put("icon", application.getIcon());
		appJson.put("type", application.getType());
		appJson.put("totalUsers", application.getTotalUsers());
		appJson.put("totalFans", application.getTotalFans());
		appJson.put("package", application.getAppPackage());
		// getState() must be non-null here, which holds for objects built by createApplicationExt.
		appJson.put("state", application.getState().toString());
		appJson.put("v", application.getVersion());
		appJson.put("maxLevel", application.getMaxLevel());
		return appJson;
	}
}
