/*
 * Shows the catalog of app categories. onCreate sets an untitled, notification-free layout, then
 * fetches the catalog on a worker thread so the network call stays off the UI thread. Once the
 * categories arrive, it posts view work back with runOnUiThread, where OtherGamesViewHelper builds
 * the category list.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.ApplicationSubCatalog;
import com.taldetor.android.util.ActivityUtil;

import java.util.List;

public class OtherGamesActivity extends Activity 
{
    public static final String KEY_USE_TOOLBAR = "useToolbar";
	private OtherGamesViewHelper viewHelper = null;
	boolean showToolbar=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        ActivityUtil.noNotificationBar(this);
        ActivityUtil.noTitleBar(this);
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.si_common_othergames_layout);
				
		final ApplicationController appController = new ApplicationController();
		
		new Thread() 
		{
			public void run() 
			{
				// These are fixed query values: any app type, all uids, and profile and user 0.
				String appType = "any";
				String appUid = "all";
				int profileId = 0;
				int userId = 0;
				
				// This blocks until the catalog arrives, which is why it runs on this thread and
				// not the UI thread.
				final ApplicationCatalog appCatalog = appController.getAppCatalog(appType, appUid, profileId, userId);
				
				L.d("OtherGames ","appCatalog:",appCatalog);
			    final List<ApplicationSubCatalog> appCategories = appCatalog.getAppCategories();
			
				runOnUiThread(new Runnable() 
				{
					public void run()
					{ 
						// The helper is created and used only on the UI thread because it looks up
						// and fills views.
						viewHelper = new OtherGamesViewHelper(OtherGamesActivity.this);
						viewHelper.applyFonts();
						viewHelper.initView(appCategories);

					}
				});
			}
		}.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
}
