// Stand-in for the old Facebook Android SDK's DialogError (the SDK itself cannot be had).
// A failure of the sign-in dialog itself (e.g. no network), as opposed to a FacebookError.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
