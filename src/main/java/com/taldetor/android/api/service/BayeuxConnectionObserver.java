/*
 * Callbacks for responses handled by an HttpProcessor: validate maps a response to a JSONObject,
 * and the others report success or raw receipt.
 */
package com.taldetor.android.api.service;

import org.json.JSONObject;

interface BayeuxConnectionObserver {
	public interface SecureBayeuxConnectionObserver extends BayeuxConnectionObserver {}
	
	public JSONObject validate(HttpProcessor hp, JSONObject response);
	
	public void onSuccess(HttpProcessor hp, JSONObject response);
	
	public void onReceived(HttpProcessor hp, Integer httpStatusCode, Object responseBody, String charset, int bytesReceived);
}
