package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taldetor.android.SinContext;
import com.taldetor.android.net.RequestObserver;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Alert that offers a paid build, a free install, or Later. Each of the first two sends a tracking
 * request and then opens the apps page for the chosen package.
 */
public final class TaldetorInstallAlert extends AlertDialog.Builder {
	private final Activity parent;
	private static final String NOW = "Install Free";
    private static final String LATER = "Later";
    public static final String NEVER_ASK_FOR_SEND_BY_CONTACTS_PREF = "neverSendByContacts";
	
	public TaldetorInstallAlert(final Context context, final String packageName, final String packageNameBuy, final String message, final String referrerURI, final String appType, final String appUID) {
		super(context);
		// The context must be an Activity, or the constructor throws ClassCastException.
		parent = (Activity)context;
		setMessage(message);
		
		// our tracking url
		 final String adturnsUrl = "http://adturns.com/taldetor/referrer.php?" + referrerURI;
		
		DialogInterface.OnClickListener buyClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Fire-and-forget tracking request; both callbacks are deliberately empty, so a
				// failure does not stop the page from opening.
				NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {
					
					@Override
					public void onSuccess(JSONObject result) {						
					}
					
					@Override
					public void onError(JSONObject result, Exception error) {						
					}
				});
				String url = SinContext.appsUrl+"?app_short_name="+appUID+"&app_type="+appType+"&app_package="+context.getPackageName();
				url = url + "&promoQuery=" + packageNameBuy;
				// Only referrerURI is URL-encoded here. It uses the one-argument
				// URLEncoder.encode, which uses the platform default charset.
				url = url + "&referrer=" + URLEncoder.encode(referrerURI);
				NetUtils.openUrl(context, url);
			}
		};
		DialogInterface.OnClickListener installClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {
					
					@Override
					public void onSuccess(JSONObject result) {						
					}
					
					@Override
					public void onError(JSONObject result, Exception error) {						
					}
				});
				String url = SinContext.appsUrl+"?app_short_name="+appUID+"&app_type="+appType+"&app_package="+context.getPackageName();
				url = url + "&promoQuery=" + packageName;
				url = url + "&referrer=" + URLEncoder.encode(referrerURI);
				NetUtils.openUrl(context, url);
			}
		};
        DialogInterface.OnClickListener laterClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {            	
            	
            }
        };
		
        // A null package name hides its button, so the dialog can show only Later.
        if(packageNameBuy != null)
        	setPositiveButton("Buy Pro", buyClick);
        if(packageName != null)
        	setNeutralButton("Install", installClick);
        setNegativeButton(LATER, laterClick);
	}
}
