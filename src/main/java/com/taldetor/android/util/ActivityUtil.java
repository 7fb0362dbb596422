package com.taldetor.android.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window requests (call before setContentView) and starting a screen.
 */
public class ActivityUtil {

	/**
	 * Hides the status bar by setting the fullscreen window flag.
	 */
	public static void noNotificationBar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void noTitleBar(Activity activity) {
		// Must run before setContentView; requesting a window feature after the content is set
		// throws.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Starts the activity of the given class (nothing when none is given) and finishes the current one if asked.
	 */
	public static void startActivity(Class clazz, boolean finishCurrent, Activity activity) {
		if (clazz == null) {
			return;
		}
		activity.startActivity(new Intent(activity, clazz));
		// Finishing removes this screen from the back stack, so Back from the new one does not
		// return here.
		if (finishCurrent) {
			activity.finish();
		}
	}
}
