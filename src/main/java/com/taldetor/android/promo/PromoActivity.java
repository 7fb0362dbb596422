/*
 * Shows one randomly chosen promoted app from the shared PromoManager list as a full-screen
 * dialog, with buttons to install it, quit, or open a list of other games. onCreate reads the
 * caller's app type, config version and id from the Intent extras, inflates the layout, binds the
 * views in initPromoDialog and then fills them in showPromoDialog. The chosen app is kept in
 * promoApp so that the install button acts on the app that is shown. Quit reports RESULT_OK to the
 * caller and Back reports RESULT_CANCELED.
 */
package com.taldetor.android.promo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.activity.OtherGamesActivity;
import com.taldetor.android.util.ActivityUtil;
import com.taldetor.android.util.Dialogs;
import com.taldetor.android.util.NetUtils;

public class PromoActivity extends Activity {

	/**
	 * Extra keys a caller may put on the Intent; when an extra is missing, the matching field
	 * stays an empty string.
	 */
	public static final String APP_TYPE_KEY = "appType";
	public static final String CONFIG_VERSION_KEY = "configVersion";
	public static final String APP_ID_KEY = "appId";
	
	private ImageView promoAppIcon = null;
	private ImageView promoAppScreenshot = null;
	
	private TextView promoAppName = null;
	private TextView promoAppDesc = null;
	
	private Button promoQuitButton = null;
	private Button promoInstallButton = null;
	
	private Button promoMoreButton = null;
	
	private PromoApp promoApp = null;
	
	private String appType = "";
    private String configVersion = "";
    private String appId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		ActivityUtil.noNotificationBar(this);
		ActivityUtil.noTitleBar(this);		
		Intent intent = this.getIntent();
		if (intent.hasExtra(APP_TYPE_KEY)) appType = intent.getStringExtra(APP_TYPE_KEY);
		if (intent.hasExtra(CONFIG_VERSION_KEY)) configVersion = intent.getStringExtra(CONFIG_VERSION_KEY);
        if (intent.hasExtra(APP_ID_KEY)) appId = intent.getStringExtra(APP_ID_KEY);
		
		setContentView(R.layout.si_common_promo_dialog);
		
		// Must come after setContentView, because findViewById only finds views in the inflated
		// layout, and before showPromoDialog, which writes to those views.
		initPromoDialog();
		showPromoDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only sets the result; the key is still passed on to the default handling below.
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initPromoDialog() {
		promoAppIcon = (ImageView) findViewById(R.id.promo_app_icon);
		promoAppScreenshot = (ImageView) findViewById(R.id.promo_screenshot_iamge);
		promoAppName = (TextView) findViewById(R.id.promo_app_name_id);
		promoAppDesc = (TextView) findViewById(R.id.promo_app_desc_id);
		promoInstallButton = (Button) findViewById(R.id.promo_button_install_id);
		promoInstallButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both network-dependent buttons check connectivity first and show the no-network
				// dialog instead of acting.
				if (!NetUtils.isNetworkAvailable(PromoActivity.this)) {
					Dialogs.showNoNetworkDialog(PromoActivity.this, new Handler());
				} else {
					// With no app shown, the click does nothing.
					if (promoApp != null) {
						// The referrer has the form from=<appType>_<appId>&to=<uid>; for example,
						// appType "puzzle", appId "7" and uid "42" give
						// from=puzzle_7&to=42&campaign=promo_install&action=1.
						String referrerURI = "from=" + appType+"_"+appId+"&to="+
                                promoApp.getAppUid() +"&campaign=promo_install&action=1";
						NetUtils.install(PromoActivity.this, promoApp.getAppPackage(), null, promoApp.getMessage(), referrerURI, appType, promoApp.getAppUid());
					}
				}				
			}
		});
		promoQuitButton = (Button) findViewById(R.id.promo_button_quit_id);
		promoQuitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Quit counts as a normal exit, unlike Back, which gives RESULT_CANCELED.
				PromoActivity.this.setResult(RESULT_OK);
				PromoActivity.this.finish();
			}
		});
		promoMoreButton = (Button) findViewById(R.id.promo_button_more_id);
		promoMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!NetUtils.isNetworkAvailable(PromoActivity.this)) {
					Dialogs.showNoNetworkDialog(PromoActivity.this, new Handler());					
				} else {
					getMore();
				}	
				
			}
		});
	}
	
	private void showPromoDialog() {
		// Picks a new random app on each call; the result is null when the manager's list is empty
		// or not loaded, and then the views keep what the layout defines.
		promoApp = PromoManager.getContext().getRandomApp();			
		if (promoApp == null) {
			System.out.println("promoApp is NULL");
		} else {
			// An image is set only when the app holds no drawable of its own, and downloadImage
			// runs right here inside onCreate.
			if (promoApp.getIconDrawable() == null)
				promoAppIcon.setBackgroundDrawable(NetUtils.downloadImage(promoApp.getIconUrl(), true));

			if (promoApp.getScreenshotDrawable() == null)
				promoAppScreenshot.setBackgroundDrawable(NetUtils.downloadImage(promoApp.getScreenshotUrl(), true));
			promoAppName.setText(promoApp.getAppName());
			promoAppDesc.setText(promoApp.getMessage());
		}		
	}
	
	public void getMore() {
		Intent i = new Intent(getBaseContext(), OtherGamesActivity.class);
		// Opens the other-games screen with its toolbar turned off.
		i.putExtra(OtherGamesActivity.KEY_USE_TOOLBAR, false);
		startActivity(i);
	}
}
