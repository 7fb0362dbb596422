/*
 * Back-key callback that receives the activity; it is Serializable, so it can be stored in a
 * Bundle.
 */
package com.taldetor.android.activity;

import android.app.Activity;

import java.io.Serializable;

public interface ActivityCallbackHandler extends Serializable {
    public abstract void onBack(Activity activity);
}
