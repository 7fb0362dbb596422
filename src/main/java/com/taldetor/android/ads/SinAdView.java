/*
 * Hosts at most one banner, from one of three ad networks, inside a LinearLayout. startProvider()
 * records the provider, empties the layout, builds that network's view and then sends the keywords
 * held by SinContext through setKeywords(), whose switch reads the same provider field to pick the
 * target view. Keywords therefore reach a network only after startProvider() has run, and
 * restartAdProvider() re-sends keywords to the view already built without rebuilding it.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.GoogleAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ResManager;

public class SinAdView extends LinearLayout {

	private GoogleAdView googleAdView = null;
	private AdView admobAdView = null;
	private TaldetorBannerView taldetorAdView = null;
	
	/**
	 * Reset to 0 by refreshAds() and incremented by refreshAdsInternal(), so after one
	 * refreshAds() call it holds 1; within this class only the log line reads it.
	 */
	int refreshTrys = 0;
	boolean refreshEnabled = true;
	
	public enum SinAdProvider {
		NONE,
		ADSENSE,
		ADMOB,
		TALDETOR
	}
	
	/**
	 * Written by startProvider() together with the matching view field; setKeywords() relies on
	 * the two agreeing.
	 */
	public SinAdProvider sinAdProvider = SinAdProvider.NONE;

	public SinAdView(Context context) {
		super(context);
	}
	
	
	public SinAdView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Drops any previous provider's view before building the new one, so at most one child exists
	 * afterwards. NONE leaves the layout empty. ADMOB and TALDETOR cast the context to Activity
	 * and throw ClassCastException if this view was inflated with a plain Context.
	 */
	public void startProvider(SinAdProvider provider, boolean testMode) {
		
		L.d("SinAd.startProvider() - provider:", provider.toString(), " testMode:", 
	 			testMode);

		this.sinAdProvider = provider;
		this.removeAllViews();
		
		Context context = getContext(); 
		
		// Clearing all three references leaves only the new provider's view non-null, matching the
		// single child added below.
		googleAdView = null;
		admobAdView = null;
		taldetorAdView = null;		
		
		switch (sinAdProvider)  {
			case ADSENSE:
				googleAdView = new GoogleAdView(getContext());
				addView(googleAdView);
				break;
			case ADMOB:
				admobAdView = new AdView((Activity) context, AdSize.BANNER, context.getString(
						ResManager.getResStringId(context,  "admob_publisher_id")));
				admobAdView.setAdListener(new AdMobListener());
				addView(admobAdView);
				break;
			case TALDETOR:
				taldetorAdView = new TaldetorBannerView((Activity) getContext());
				addView(taldetorAdView);
				break;				
		}
		this.setKeywords(SinContext.getContext().getKeyWords());
	}

	/**
	 * With force true the SinContext keywords are always re-sent; otherwise they are re-sent only
	 * when SinContext reports isAdRefreshForce(). Both branches do the same work.
	 */
	public void restartAdProvider(boolean force) {
		if(force) {
			L.d("SinAdView.restartAdProvider() force:", force);
			this.setKeywords(SinContext.getContext().getKeyWords());			
		} else if(SinContext.getContext().isAdRefreshForce()){
			L.d("SinAdView.restartAdProvider() force:", force);
			this.setKeywords(SinContext.getContext().getKeyWords());
		}	
	}

	/**
	 * Only ADSENSE and TALDETOR take keywords; ADMOB and NONE ignore them. Calling this before
	 * startProvider() leaves the provider as NONE, so nothing is dereferenced.
	 */
	public void setKeywords(String keywords) {
		L.d("SinAd.setKeywords() - kewords:", keywords);
		
		Context context = getContext();
		switch (sinAdProvider) 
		{
			case ADSENSE:
		 		// The spec is rebuilt on every call from string resources looked up by name, then
		 		// passed to showAds() with test ads switched off.
		 		ExtendedAdSenseSpec adSenseSpec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec(context.getString(ResManager.
		 			getResStringId(context,  "adsence_client_id")))
		            .setCompanyName(context.getString(ResManager.getResStringId(context,  "adsence_company_name")))
		            .setAppName(context.getString(ResManager.getResStringId(context,  "app_name")))
		            .setKeywords(keywords)
		            .setChannel(context.getString(ResManager.getResStringId(context,  "adsence_channel_id")))
		            .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
		    		.setAdTestEnabled(false);
		 		
		 		googleAdView.showAds(adSenseSpec);
		 		break;
		 		
			case TALDETOR:
				taldetorAdView.setKeywords(keywords);
				break;
		}
	}
	
	/**
	 * Resets the try counter so refreshAdsInternal() counts from 1; only ADSENSE logs a success,
	 * and the other providers do nothing beyond the counter.
	 */
	public void refreshAds() {
		L.d("SinAd.refreshAds() called");
		
		this.refreshTrys = 0;
		refreshAdsInternal();
	}
	
	private void refreshAdsInternal() {
		this.refreshTrys++;
		L.d("SinAd.refreshAdsInternal() called trys:" + this.refreshTrys);
		
		switch (sinAdProvider) 
		{
			case ADSENSE:
				L.d("SinAd.refreshAdsInternal() success");
				break;
		}
	}


	/**
	 * The switch has only a default branch, so every provider, NONE included, reports true.
	 */
	public boolean hasAd() {
		switch (sinAdProvider) 
		{
			default:
				return true;
		}
	}
	
	/**
	 * Every callback is empty, so AdMob load results and screen events leave this layout
	 * unchanged.
	 */
	private class AdMobListener implements AdListener
	{

		@Override
		public void onDismissScreen(Ad ad) {
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		}

		@Override
		public void onLeaveApplication(Ad ad) {
		}

		@Override
		public void onPresentScreen(Ad ad) {
		}

		@Override
		public void onReceiveAd(Ad ad) 
		{
		}
	}
	
	
	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}


	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}
}
