// Stand-in for the legacy Google AdSense for Mobile Apps GoogleAdView (the SDK cannot be had):
// a coloured "AdSense" box that shows the keywords of the spec last given to showAds().
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

	public GoogleAdView(Context context) {
		super(context);
		setText("AdSense");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xff1565c0);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void showAds(AdSenseSpec adSenseSpec) {
		setText("AdSense: " + adSenseSpec.getKeywords());
	}
}
