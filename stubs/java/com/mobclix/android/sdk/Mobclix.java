// Stand-in for the Mobclix SDK's Mobclix session class (the SDK cannot be had). The session
// calls have no work to do here.
package com.mobclix.android.sdk;

import android.app.Activity;

public class Mobclix {

	public static void onCreate(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}
}
