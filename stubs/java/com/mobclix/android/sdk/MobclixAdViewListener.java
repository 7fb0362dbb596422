// Stand-in for the Mobclix SDK's MobclixAdViewListener (the SDK cannot be had).
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {

	/** Open-allocation codes: the ad space is handed to another network (values as the app's fallbacks in onFailedLoad). */
	int SUBALLOCATION_GOOGLE = -10100;
	int SUBALLOCATION_ADMOB = -750;
	int SUBALLOCATION_OTHER = -1006;

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int errorCode);

	void onAdClick(MobclixAdView adView);

	void onCustomAdTouchThrough(MobclixAdView adView, String string);

	/** Returns true when the app handled the open allocation itself. */
	boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode);

	String keywords();

	String query();
}
