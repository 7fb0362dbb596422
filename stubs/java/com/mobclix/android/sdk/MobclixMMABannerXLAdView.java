// Stand-in for the Mobclix SDK's MobclixMMABannerXLAdView banner (the SDK cannot be had).
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {

	public MobclixMMABannerXLAdView(Activity activity) {
		super(activity);
	}
}
