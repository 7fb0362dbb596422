/*
 * Single callback that receives an Android Context on shutdown.
 */
package com.taldetor.android.api;

import android.content.Context;

public interface TaldetorShutdownHook {
	public void onShutdown(Context context);
}
