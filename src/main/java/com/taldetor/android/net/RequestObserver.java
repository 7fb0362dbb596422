/*
 * Callback contract: a JSON response on success, or the response and the exception on failure.
 */
package com.taldetor.android.net;

import org.json.JSONObject;

public interface RequestObserver {    
    public void onSuccess(JSONObject response);
    public void onError(JSONObject response, Exception exception);
}
