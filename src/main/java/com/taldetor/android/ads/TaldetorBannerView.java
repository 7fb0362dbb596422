package com.taldetor.android.ads;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;

import java.net.URLEncoder;

/**
 * The in-house banner: shows the image its ad URL returns for the current keywords and opens the
 * market URL when clicked. The "_2" addresses serve SDK 4 and below, the "_5" ones SDK 5 and above.
 */
public class TaldetorBannerView extends ImageView implements View.OnClickListener {

	private static final String TAG = "TaldetorBannerView - ";

	private final Activity activity;
	private final String adUrl;
	private final String marketUrl;

	public TaldetorBannerView(Activity activity) {
		super(activity);
		this.activity = activity;
		// SDK_INT 5 or higher takes the "_5" strings, 4 or lower the "_2" ones.
		String v = ReflectionUtils.getSdkInt() > 4 ? "5" : "2";
		adUrl = activity.getString(ResManager.getResStringId(activity, "taldetor_ad_url_" + v));
		marketUrl = activity.getString(ResManager.getResStringId(activity, "market_url_" + v));
		setAdjustViewBounds(true);
		setOnClickListener(this);
	}

	/**
	 * Fetches the banner for these keywords on a new thread and shows it when it arrives; a failed
	 * download leaves the previous banner.
	 */
	public void setKeywords(String keywords) {
		// Null keywords become "", so the bare ad URL is fetched; "a b" is sent as "a+b".
		final String url = adUrl + URLEncoder.encode(keywords == null ? "" : keywords);
		L.d(TAG, "setKeywords() url:", url);
		// Each call starts its own thread; when calls overlap, the download that ends last is
		// shown.
		new Thread() {
			@Override
			public void run() {
				final Drawable banner = NetUtils.downloadImage(url, false, null, null);
				if (banner != null) {
					// Views may only be changed on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setImageDrawable(banner);
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		NetUtils.openUrl(activity, marketUrl);
	}
}
