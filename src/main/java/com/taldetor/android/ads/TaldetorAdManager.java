/*
 * prepare() does all of its work inside a Runnable posted to the handler, so view changes happen
 * on that handler's thread rather than the caller's. onCreate() and onStop() pass the activity to
 * the Mobclix SDK at those lifecycle points.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.os.Handler;

import com.mobclix.android.sdk.Mobclix;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ReflectionUtils;

import org.json.JSONObject;

/**
 * Static helpers that pick the ad provider and keywords from a JSON config and apply them to a
 * TaldetorAdView.
 */
public class TaldetorAdManager {

    private static final String TAG = "TaldetorAdManager - ";

    public static void prepare(final TaldetorAdView adView, final TaldetorAdView.AdProvilderPolicy defaultProvider, final JSONObject config,
	    Handler handler) {
	handler.post(new Runnable() {
	    @Override
	    public void run() {
		String keywords = "games";		
		// Later keys win: a non-empty "ad_provider" overrides "adProvider", which overrides the
		// default's name.
		String newAdProvider = defaultProvider.name();
		if (config!=null && config.has("adProvider") && !"".equals(config.optString("adProvider"))) {
		    newAdProvider = config.optString("adProvider");
		}

		if (config!=null && config.has("ad_provider") && !"".equals(config.optString("ad_provider"))) {
		    newAdProvider = config.optString("ad_provider");
		}

		// Mobclix based providers are replaced by AdSense on API 11 and above
		if (ReflectionUtils.getSdkInt()>=11 && newAdProvider.toLowerCase().indexOf("mobclix")>=0) {
		    newAdProvider = TaldetorAdView.AdProvilderPolicy.ADSENSE.name();
		}

		// Keywords follow the same rule, starting from "games": "key_words" beats "keywords".
		if (config!=null && config.has("keywords") && !"".equals(config.optString("keywords"))) {
		    keywords = config.optString("keywords");
		}

		if (config!=null && config.has("key_words") && !"".equals(config.optString("key_words"))) {
		    keywords = config.optString("key_words");
		}

		if (newAdProvider!=null && !newAdProvider.equals("")) {
		    try {
			// valueOf() is case-sensitive, so a value such as "admob" throws
			// IllegalArgumentException, which is caught and printed, leaving the provider
			// unchanged. An equal provider skips start(), so the view is not rebuilt.
			TaldetorAdView.AdProvilderPolicy provider = TaldetorAdView.AdProvilderPolicy
				.valueOf(newAdProvider);

			if (!provider.equals(adView.provider)) {
			    L.d(TAG, "prepare() - changing provider to adProvider:", provider, "  !!");

			    adView.start(provider);
			}
		    }
		    catch (Exception e) {
			e.printStackTrace();
		    }
		}

		// If nothing has been started yet, for example because the config named an unknown
		// provider on a fresh view, the default is started instead.
		if (adView.provider.equals(TaldetorAdView.AdProvilderPolicy.NONE)) {
		    try {
			adView.start(defaultProvider);
		    }
		    catch (Exception e) {
			e.printStackTrace();
		    }
		}

		// start() applied the keywords already stored in SinContext, so the new ones are stored
		// here and then pushed to the view directly.
		if (keywords!=null && !keywords.equals("")) {
		    SinContext.getContext().setKeyWords(keywords);
		    adView.setKeywords(keywords);
		}

	    }
	});
    }

    public static void onCreate(Activity a) {
	Mobclix.onCreate(a);
    }

    public static void onStop(Activity a) {
	Mobclix.onStop(a);
    }
}
