package com.taldetor.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import com.taldetor.android.util.DialogUtils;

/**
 * Base of the app's screens: starts SinContext and loads the preferences, stores them when the screen
 * stops, plays the dialog sounds and shows the exit dialog (id 103).
 */
public class BaseActivity extends Activity {

	public static final int DIALOG_EXIT = 103;

	/**
	 * Lets inner classes and listeners reach the activity without BaseActivity.this.
	 */
	protected Activity self = this;
	/**
	 * Made with the activity, so its messages run on the UI thread.
	 */
	protected Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preferences first: they set the default ad keywords, which the remote settings fetched by start() override
		if (!SinPreferenceManager.isLoaded) {
			SinPreferenceManager.loadPreferences(this);
		}
		SinContext.getContext().start(getApplication());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stored on every stop, not only when finishing, so a screen left in the background has
		// already saved them.
		SinPreferenceManager.storePreferences(this);
	}

	/**
	 * DIALOG_EXIT is shown by DialogUtils.showExitDialog itself, so nothing is returned for it to manage.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_EXIT) {
			DialogUtils.showExitDialog(this, handler);
			return null;
		}
		return super.onCreateDialog(id);
	}

	public void soundClickPositive() {
		SinContext.getContext().getSoundMethods().soundClickPositive();
	}

	public void soundClickNegative() {
		SinContext.getContext().getSoundMethods().soundClickNegative();
	}
}
