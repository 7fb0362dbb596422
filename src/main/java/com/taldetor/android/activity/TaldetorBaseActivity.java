/*
 * Base activity that lets a callback take over the back key and offers a helper for posting work
 * to the main thread. Back presses go first to the activity's own callbackHandler. Failing that,
 * they go to a default handler stored under "defaultActivityCallback" in the shared Taldetor
 * bundle. Normal key handling applies only when neither handler exists.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.taldetor.android.api.model.Taldetor;

public class TaldetorBaseActivity extends Activity {
	
	/**
	 * The Handler is created while the activity is constructed on the main thread, so runnables
	 * passed to handlePost run there.
	 */
	protected Handler handler = new Handler();
	protected Activity self = this;
	protected ActivityCallbackHandler callbackHandler;
	
	public static final String KEY_STARTED_BY = "startedBy";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(callbackHandler!=null){
				callbackHandler.onBack(self);
				// Returning true consumes the key, so the default back behavior does not finish
				// the activity.
				return true;
			}
			else{
				ActivityCallbackHandler defaultCallback = ((ActivityCallbackHandler)Taldetor.getInstance().getBundle().get("defaultActivityCallback"));
				if(defaultCallback != null){
					defaultCallback.onBack(self);
					return true;
				}
			}
				
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// Utility methods
	
	public void handlePost(Runnable r){
		handler.post(r);
	}
	
}
