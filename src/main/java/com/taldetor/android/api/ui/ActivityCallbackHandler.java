/*
 * Declares a serializable callback that receives an Activity through onBack, so instances can be
 * stored in a Bundle.
 */
package com.taldetor.android.api.ui;

import android.app.Activity;

import java.io.Serializable;

public interface ActivityCallbackHandler extends Serializable {	
	
	public void onBack(Activity activity);
}
