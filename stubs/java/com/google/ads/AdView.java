// Stand-in for the legacy Google AdMob SDK's AdView (the SDK cannot be had): shows a coloured
// "AdMob" box of the banner's size instead of an ad and asks no server.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

	private AdListener adListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float dp = activity.getResources().getDisplayMetrics().density;
		setText("AdMob");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xff2e7d32);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (adSize.width * dp));
		setMinHeight((int) (adSize.height * dp));
	}

	/**
	 * The listener is never called here; AdMob reports each ad load to it.
	 */
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}
}
