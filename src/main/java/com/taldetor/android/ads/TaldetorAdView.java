/*
 * Shows banner ads from one or more networks inside a ViewFlipper, which displays one child at a
 * time. start() rebuilds the children for a given policy: single-network policies add one child,
 * NONE and ALL add none, and each Mobclix policy adds four slots with the Mobclix banner last. The
 * MobclixListener then picks the visible child from Mobclix load results, switching to the AdMob,
 * AdSense or Taldetor slot only when that view exists. Keywords stored in SinContext reach the
 * AdSense and Taldetor views through setKeywords() and reach Mobclix through the listener's
 * keywords() callback.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;

public class TaldetorAdView extends ViewFlipper {

    /**
     * Each view field is non-null only while its network has a real child in the flipper;
     * setKeywords() and the Mobclix callbacks test these fields for null to decide what to touch.
     */
    private GoogleAdView googleAdView = null;
    private AdView admobAdView = null;
    private TaldetorBannerView taldetorAdView = null;
    private MobclixMMABannerXLAdView mobclixAdView = null;

    private boolean started = false;
    int refreshTrys = 0;
    boolean refreshEnabled = true;
    /**
     * Uptime in ms of the last Mobclix event, starting at construction. Each callback logs the gap
     * in whole seconds (45300 ms since the last event logs 45) and then stores the new time.
     */
    long mobclixLogTime = SystemClock.uptimeMillis();

    /**
     * Declaration order matters: TALDETOR=0, ADSENSE=1, ADMOB=2, MOBCLIX=3 are used as child
     * indexes. Reordering these four breaks setDisplayedChild().
     */
    public enum AdProvilderPolicy {
	TALDETOR, ADSENSE, ADMOB, MOBCLIX, MOBCLIX_ADSENSE, MOBCLIX_ADMOB, MOBCLIX_TALDETOR, MOBCLIX_ALL, 
	NONE,
	ALL
    }

    public final static String TAG = "TaldetorAdView - ";

    /**
     * Public and set by start(); TaldetorAdManager compares against it so that the same provider
     * is not rebuilt.
     */
    public AdProvilderPolicy provider = AdProvilderPolicy.NONE;

    public TaldetorAdView(Context context) {
	super(context);
    }

    public TaldetorAdView(Context context, AttributeSet attr) {
	super(context, attr);
    }

    /**
     * Clears every view reference and child before building, so a second call with another policy
     * leaves no earlier view receiving keywords or being displayed. Each branch that builds a
     * Taldetor, AdMob or Mobclix view casts the context to Activity.
     */
    public void start(AdProvilderPolicy provider) {

	L.d("SinAd.startProvider() - provider:", provider.toString());

	this.provider = provider;

	googleAdView = null;
	admobAdView = null;
	taldetorAdView = null;
	mobclixAdView = null;

	Context context = getContext();

	removeAllViews();

	// In the Mobclix variants each child sits at the index of its provider's
	// ordinal (empty views fill the gaps), so setDisplayedChild(ordinal) works.
	switch (provider) {
	// Full chain: slot 0 Taldetor, 1 AdSense, 2 AdMob and 3 Mobclix, so every fallback in the
	// listener has a target.
	case MOBCLIX_ALL: {

			
	    taldetorAdView = new TaldetorBannerView((Activity)getContext());
	    addView(taldetorAdView);
	    
			
			// On SDK levels of 4 and below an empty View takes slot 1, which keeps AdMob and
			// Mobclix at indexes 2 and 3; googleAdView then stays null, and the listener never
			// shows slot 1.
			if (ReflectionUtils.getSdkInt()>4) {
				googleAdView = new GoogleAdView(getContext());
				addView(googleAdView);
				
			} else {
				addView(new View(getContext()));
			}
			
		admobAdView = new AdView((Activity) context, AdSize.BANNER, context
			.getString(ResManager.getResStringId(context, "admob_publisher_id")));
		admobAdView.setAdListener(new AdMobListener());
		addView(admobAdView);			

			
		mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
		addView(mobclixAdView);
		mobclixAdView.addMobclixAdViewListener(new MobclixListener());

	    break;
	}
	
	case MOBCLIX_TALDETOR: {
	    taldetorAdView = new TaldetorBannerView((Activity)getContext());
	    addView(taldetorAdView);
	    
	    
	    // Two empty Views fill slots 1 and 2 so the Mobclix banner lands at index 3.
	    addView(new View(getContext()));
	    addView(new View(getContext()));
	    mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
	    addView(mobclixAdView);
	    mobclixAdView.addMobclixAdViewListener(new MobclixListener());	    
	    break;
	}
	    
	case MOBCLIX_ADMOB: {
	    // Empty slots 0 and 1 push the AdMob view to index 2, its provider's ordinal.
	    addView(new View(getContext()));
	    addView(new View(getContext()));
	    admobAdView = new AdView((Activity) context, AdSize.BANNER, context
		    .getString(ResManager.getResStringId(context, "admob_publisher_id")));
	    admobAdView.setAdListener(new AdMobListener());
	    addView(admobAdView);	   
	    mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
	    addView(mobclixAdView);
	    mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    break;
	}
	 
	case MOBCLIX_ADSENSE: {
	    addView(new View(getContext()));
	    
	    if (ReflectionUtils.getSdkInt()>4) {
		googleAdView = new GoogleAdView(getContext());
		addView(googleAdView);
		
	    } else {
		addView(new View(getContext()));
	    }

	    // Slot 2 stays empty because this policy has no AdMob view.
	    addView(new View(getContext()));
	    mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
	    addView(mobclixAdView);
	    mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    break;
	}

	// Three placeholders put the lone Mobclix banner at index 3; with no fallback views, no
	// failure code changes the displayed child.
	case MOBCLIX: {
	    addView(new View(getContext()));
	    addView(new View(getContext()));
	    addView(new View(getContext()));
	    mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
	    addView(mobclixAdView);
	    mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    break;
	}
	// Single-network policies add one child at index 0 and attach no Mobclix listener, so nothing
	// here calls setDisplayedChild() for them.
	case ADMOB: {
	    admobAdView = new AdView((Activity) context, AdSize.BANNER, context
		    .getString(ResManager.getResStringId(context, "admob_publisher_id")));
	    admobAdView.setAdListener(new AdMobListener());
	    addView(admobAdView);
	    break;
	}
	case ADSENSE:
	    googleAdView = new GoogleAdView(getContext());
	    addView(googleAdView);
	    break;

	case TALDETOR:
	    taldetorAdView = new TaldetorBannerView((Activity) getContext());
	    addView(taldetorAdView);
	    break;
	}
	// Applies the stored keywords to the newly built AdSense and Taldetor views.
	this.setKeywords(SinContext.getContext().getKeyWords());
    }

    /**
     * Only views that exist receive keywords, so this does nothing for NONE, ALL, ADMOB, MOBCLIX
     * and MOBCLIX_ADMOB, or for MOBCLIX_ADSENSE on SDK levels of 4 and below.
     */
    public void setKeywords(String keywords) {
	L.d("SinAd.setKeywords() - kewords:", keywords);

	Context context = getContext();

	if (googleAdView!=null) {
	    setAdsenseKeywords(keywords, context);
	}

	if (taldetorAdView!=null) {
	    taldetorAdView.setKeywords(keywords);
	}
    }

    /**
     * Builds a fresh spec from string resources looked up by name on every call and passes it to
     * showAds() with test ads disabled.
     */
    private void setAdsenseKeywords(String keywords, Context context) {
	ExtendedAdSenseSpec adSenseSpec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec(
		context.getString(ResManager.getResStringId(context, "adsence_client_id")))
		.setCompanyName(context.getString(ResManager.getResStringId(context, "adsence_company_name")))
		.setAppName(context.getString(ResManager.getResStringId(context, "app_name"))).setKeywords(keywords)
		.setChannel(context.getString(ResManager.getResStringId(context, "adsence_channel_id")))
		.setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setAdTestEnabled(false);

	googleAdView.showAds(adSenseSpec);
    }

    /**
     * Resets the try counter so the internal call counts from 1; only ADSENSE logs a success.
     */
    public void refreshAds() {
	L.d("SinAd.refreshAds() called");

	this.refreshTrys = 0;
	refreshAdsInternal();
    }

    private void refreshAdsInternal() {
	this.refreshTrys++;
	L.d("SinAd.refreshAdsInternal() called trys:" + this.refreshTrys);

	switch (provider) {
	case ADSENSE:
	    L.d("SinAd.refreshAdsInternal() success");
	    break;
	}
    }

    /**
     * The switch has only a default branch, so every policy, NONE included, reports true.
     */
    public boolean hasAd() {
	switch (provider) {
	default:
	    return true;
	}
    }

    /**
     * All callbacks are empty; AdMob results never change which child the flipper shows.
     */
    private class AdMobListener implements AdListener {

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
	public void onReceiveAd(Ad ad) {
	}
    }

    public boolean isRefreshEnabled() {
	return refreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
	this.refreshEnabled = refreshEnabled;
    }

    private class MobclixListener implements MobclixAdViewListener {

	/**
	 * A successful Mobclix load brings slot 3, the Mobclix banner, to the front and replaces any
	 * fallback shown earlier.
	 */
	@Override
	public void onSuccessfulLoad(MobclixAdView view) {
	    long t = SystemClock.uptimeMillis();

	    L.d(TAG, "MobclixAdvertisingView", "The ad request was successful!  time between events: ",
		    (t - mobclixLogTime) / 1000L, " seconds mobclixIdx:", AdProvilderPolicy.MOBCLIX.ordinal());

	    mobclixLogTime = t;
	    
	    setDisplayedChild(AdProvilderPolicy.MOBCLIX.ordinal());
	}

	@Override
	public void onFailedLoad(MobclixAdView view, int errorCode) {
	    long t = SystemClock.uptimeMillis();

	    L.d(TAG, "Mobclix.onFailedLoad() - The ad request failed with error code: ", errorCode,
		    " time between events: ", (t - mobclixLogTime) / 1000L, " seconds");

	    // Specific Mobclix failure codes map to fallbacks: -750 to AdMob, -10100 to AdSense, -1006
	    // to Taldetor. Any other code leaves the current child displayed.
	    if (errorCode==MobclixAdViewListener.SUBALLOCATION_ADMOB) {
		// The null check skips policies without an AdMob view, so the flipper never lands on an
		// empty placeholder such as slot 2 under MOBCLIX_TALDETOR.
		if (admobAdView!=null) {
		    L.d(TAG, "Mobclix.onFailedLoad() admob:", AdProvilderPolicy.ADMOB.ordinal());
		    setDisplayedChild(AdProvilderPolicy.ADMOB.ordinal());
		}
	    }

	    if (errorCode==MobclixAdViewListener.SUBALLOCATION_GOOGLE) {
		if (googleAdView!=null) {
		    L.d(TAG, "Mobclix.onFailedLoad() google:", AdProvilderPolicy.ADSENSE.ordinal());
		    setDisplayedChild(AdProvilderPolicy.ADSENSE.ordinal());
		}
	    }

	    if (errorCode==MobclixAdViewListener.SUBALLOCATION_OTHER) {
		if (taldetorAdView!=null) {
		    L.d(TAG, "Mobclix.onFailedLoad() other:", AdProvilderPolicy.TALDETOR.ordinal());
		    setDisplayedChild(AdProvilderPolicy.TALDETOR.ordinal());
		}
	    }

	    // Stored after the checks so that the next event measures its gap from this failure.
	    mobclixLogTime = t;
	}

	@Override
	public void onAdClick(MobclixAdView adView) {
	    L.d(TAG, "Mobclix.onAdClick() Ad clicked!");
	}

	@Override
	public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
	    L.d(TAG, "Mobclix.onCustomAdTouchThrough()", "The custom ad responded with '", string,
		    "' when touched!");
	}

	/**
	 * Reads SinContext on each call, so keywords stored by TaldetorAdManager.prepare() reach
	 * Mobclix without the view being rebuilt.
	 */
	@Override
	public String keywords() {
	    return SinContext.getContext().getKeyWords();
	}

	@Override
	public String query() {
	    return "query";
	}

	/**
	 * Uses the same code-to-slot mapping as onFailedLoad(), again guarded by the view fields, and
	 * returns false whether or not it switched the child.
	 */
	@Override
	public boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode) {
	    long t = SystemClock.uptimeMillis();
	    L.d("Mobclix.onOpenAllocationLoad", "The ad request returned open allocation code: ",
		    openAllocationCode, " time between events: ", (t - mobclixLogTime) / 1000L, " seconds");

	    if (openAllocationCode==MobclixAdViewListener.SUBALLOCATION_GOOGLE) {
		if (googleAdView!=null) {
		    L.d(TAG, "Mobclix.onOpenAllocationLoad() google code:", openAllocationCode,
			    " SUBALLOCATION_GOOGLE:", MobclixAdViewListener.SUBALLOCATION_GOOGLE);
		    setDisplayedChild(AdProvilderPolicy.ADSENSE.ordinal());
		}
	    }

	    if (openAllocationCode==MobclixAdViewListener.SUBALLOCATION_ADMOB) {
		if (admobAdView!=null) {
		    L.d(TAG, "Mobclix.onOpenAllocationLoad() admob code:", openAllocationCode,
			    " SUBALLOCATION_ADMOB:", MobclixAdViewListener.SUBALLOCATION_ADMOB);
		    setDisplayedChild(AdProvilderPolicy.ADMOB.ordinal());
		}
	    }

	    if (openAllocationCode==MobclixAdViewListener.SUBALLOCATION_OTHER) {
		if (taldetorAdView!=null) {
		    L.d(TAG, "Mobclix.onOpenAllocationLoad() taldetor code:", openAllocationCode,
			    " SUBALLOCATION_OTHER:", MobclixAdViewListener.SUBALLOCATION_OTHER);
		    setDisplayedChild(AdProvilderPolicy.TALDETOR.ordinal());
		}
	    }

	    mobclixLogTime = t;
	    return false;
	}

    }
}
