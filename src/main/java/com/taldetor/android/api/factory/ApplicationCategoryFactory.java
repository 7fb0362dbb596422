/*
 * Parses one catalog category: three required strings plus an apps array whose elements
 * ApplicationFactory turns into Application objects.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationSubCatalog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationCategoryFactory {

	public static ApplicationSubCatalog createApplicationCategory(JSONObject json) throws JSONException{
		ApplicationSubCatalog appCategory = new ApplicationSubCatalog();
		List<Application> apps =null;
		appCategory.setCatalogName(json.getString("catalogName"));
		appCategory.setCatalog(json.getString("catalog"));
		appCategory.setMarketQuery(json.getString("marketQuery"));
		
		JSONArray categoryItems = json.getJSONArray("apps");

		// The list is only created when apps has entries, so a category with an empty apps array
		// is stored with null apps, not an empty list, and callers must check for null.
		if(categoryItems.length() != 0){
			apps = new ArrayList<Application>();
		}
		
		for(int i=0;i<categoryItems.length();i++){
			apps.add(ApplicationFactory.createApplication(categoryItems.getJSONObject(i)));
		}
		
		appCategory.setApps(apps);
		return appCategory;
	}
}
