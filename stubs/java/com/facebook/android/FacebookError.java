// Stand-in for the old Facebook Android SDK's FacebookError (the SDK itself cannot be had).
// An error reported by Facebook in a reply. Callers catch it after catch (Exception), so it is
// a checked Throwable and not an Exception.
package com.facebook.android;

public class FacebookError extends Throwable {

	public FacebookError(String message) {
		super(message);
	}
}
