package com.taldetor.android;

import org.json.JSONObject;

/**
 * Told of the remote configuration fetched by SinContext (on the fetching thread); config is null when the fetch failed.
 */
public interface SinContextListener {
	/**
	 * Not called on the UI thread; post to a Handler before touching views.
	 */
	void onSinConfigurationChange(JSONObject config);
}
