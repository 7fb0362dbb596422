/*
 * Single callback that receives an Android Context on startup.
 */
package com.taldetor.android.api;

import android.content.Context;

public interface TaldetorStartupHook {
	public void onStartup(Context context);
}
