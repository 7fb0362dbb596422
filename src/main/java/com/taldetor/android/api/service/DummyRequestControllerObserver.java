/*
 * Observer that writes one debug log line when a request controller fails or receives a response;
 * it keeps no state and ignores the controller and exception passed in.
 */
package com.taldetor.android.api.service;

import com.taldetor.android.L;

public class DummyRequestControllerObserver implements RequestControllerObserver {
    public static final String LOG_TAG = DummyRequestControllerObserver.class.getSimpleName();

	@Override
	public void requestControllerDidFail(RequestController controller, Exception ex) {
	    L.d(LOG_TAG, ":requestControllerDidFail()");
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestController controller) {
	    L.d(LOG_TAG, ":requestControllerDidReceiveResponse()");
	}
}
