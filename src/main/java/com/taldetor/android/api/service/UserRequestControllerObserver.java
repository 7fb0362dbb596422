/*
 * Observer that only prints a fixed line to standard output on failure or response, ignoring the
 * controller and error it receives.
 */
package com.taldetor.android.api.service;

public class UserRequestControllerObserver implements RequestControllerObserver {

	@Override
	public void requestControllerDidFail(RequestController requestController, Exception error) {
		System.out.println("requestControllerDidFail");
	}

	@Override
	public void requestControllerDidReceiveResponse(
			RequestController requestController) {
		System.out.println("requestControllerDidReceiveResponse");
	}

}
