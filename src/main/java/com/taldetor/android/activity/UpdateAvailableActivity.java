/*
 * Shows an update prompt, or finishes at once when no update is due. If Taldetor reports an update
 * and an app config exists, it reads the store query and message from the config, falling back to
 * the package name and a stock message. forceUpdate then decides between the must-update dialog
 * and the optional one. With no update or no config, the activity finishes without showing
 * anything.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.ResManager;

import org.json.JSONObject;

public class UpdateAvailableActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
	
	  super.onCreate(savedInstanceState);
	if(Taldetor.getInstance().isUpdateAvailable())
	  {
		  JSONObject appConfigJson = Taldetor.getInstance().getAppConfigJson();
		  
		  if(appConfigJson!=null)
		  {
			  String message = "Update available.";
			  // The default store query is this app's package name.
			  String marketQuery = getPackageName();
			  
			  
			  // A present key replaces the default; an absent key leaves the default in place.
			  if(appConfigJson.optString("marketQuery",null)!=null)
				  marketQuery = appConfigJson.optString("marketQuery",getPackageName());
			  
			  if (appConfigJson.optString("message", null)!=null)
			  	message = appConfigJson.optString("message", null);
			  
			  // Resource ids are looked up by name at runtime instead of through R.
			  String appName = getString(ResManager.getResId(this, "string","app_name"));
			  String appShortName = getString(ResManager.getResId(this, "string","app_name_short"));
			  String appType = getString(ResManager.getResId(this, "string","app_type"));
			  
			  // A missing or false forceUpdate selects the optional update dialog.
			  if(appConfigJson.optBoolean("forceUpdate",false))
			  {
			  DialogUtils.showMustUpdateDialog(UpdateAvailableActivity.this, appName, appShortName,appType,marketQuery, message, false, "1", 
					  new FlowObserver(){
				            @Override
				            public void onContinue(Object object) {
				            	// The dialog's continue callback closes this activity; onContinue2
				            	// does nothing.
				            	finish();
				            }

				            @Override
				            public void onContinue2(Object object) {
				            }

  			               });
			  }
			  else
			  {
				  DialogUtils.showUpdateAvailableDialog(UpdateAvailableActivity.this, appName, appShortName,appType,marketQuery, message, false, "1", 
						  new FlowObserver(){
					            @Override
					            public void onContinue(Object object) {
					            	// As with the forced dialog, continuing finishes the activity.
					            	finish();
					            }

					            @Override
					            public void onContinue2(Object object) {
					            }

	  			               });
			  }
		  }
		  else
		  {
		     finish();
		  }
	  } 
	  else
	    finish();
	  
  }
}
