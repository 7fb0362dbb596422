/*
 * Configures an ad view from a JSON config: it picks the "categories" entry whose "category"
 * equals the app_type string resource, then hands each of its "categoryItems" whose "itemUri"
 * equals the app_name_short resource to TaldetorAdManager.prepare with the TALDETOR policy. When
 * categories is missing or empty, or any lookup throws, prepare runs with an empty JSONObject as
 * default settings.
 */
package com.taldetor.android.photo;

import android.content.Context;
import android.os.Handler;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdUtil {
	
	public static void onSinConfigurationChange(Context context, JSONObject configJsonObject, TaldetorAdView taldetorAdView, Handler handler) {
		
		try {
			L.d("DrawingActivity.onSinConfigurationChange() - config:" , configJsonObject);
			
			JSONArray categoriesJsonArray = configJsonObject.optJSONArray("categories");
			JSONArray categoryItemsJsonArray = null;

			
			if (categoriesJsonArray != null && categoriesJsonArray.length() > 0) {
				// The loop does not stop at a match, so when several categories match, the last
				// one supplies the items.
				for (int i = 0; i < configJsonObject.getJSONArray("categories").length(); i++) {
					if (categoriesJsonArray.getJSONObject(i).getString("category").equals(context.getString(R.string.app_type))) {
						categoryItemsJsonArray = categoriesJsonArray.getJSONObject(i).getJSONArray("categoryItems");
					}				
				}

				// get the settings for current app
				if (categoryItemsJsonArray != null) {
					for (int j = 0; j < categoryItemsJsonArray.length(); j++) {
						JSONObject itemsJsonObject = categoryItemsJsonArray.getJSONObject(j);
						if (itemsJsonObject.getString("itemUri").equals(context.getResources().getString(R.string.app_name_short))) {							
						TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.TALDETOR, itemsJsonObject, handler);														
						}
					}
				}
								
				// With a non-empty categories array this returns even when no item matched, so the
				// default prepare below runs only when categories is missing or empty.
				return;
			}			
			
			//prepare by default settings
			TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.TALDETOR, new JSONObject(), handler);
				
		} catch (Exception e) {
			e.printStackTrace();
			//something don't work correctly, prepare by default settings
			TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.TALDETOR, new JSONObject(), handler);
		}
	}
	
}
