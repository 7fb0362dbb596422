/*
 * Builds an ApplicationCatalog from a top-level JSON array, turning each element into an
 * ApplicationSubCatalog through ApplicationCategoryFactory and keeping array order; an empty array
 * gives a catalog with an empty category list.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.ApplicationSubCatalog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ApplicationCatalogFactory {
	public static ApplicationCatalog createApplicationCatalog(JSONArray appCatalogArray) throws JSONException{
		ApplicationCatalog appCatalog = new ApplicationCatalog();
		List<ApplicationSubCatalog> appCategories = new ArrayList<ApplicationSubCatalog>();
		
		for(int i=0;i<appCatalogArray.length();i++){
			appCategories.add(ApplicationCategoryFactory.createApplicationCategory(appCatalogArray.getJSONObject(i)));
		}
		
		appCatalog.setAppCategories(appCategories);
		return appCatalog;
	}
}
