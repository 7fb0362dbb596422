// Stand-in for the legacy Google AdMob SDK's AdRequest (the SDK cannot be had); only its
// ErrorCode type is used by the app.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
