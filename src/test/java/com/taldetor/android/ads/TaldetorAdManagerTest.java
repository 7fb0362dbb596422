package com.taldetor.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.taldetor.android.R;
import com.taldetor.android.SinContextTest;
import com.taldetor.android.promo.PromoActivityTest;
import com.taldetor.android.photo.AdUtil;
import com.taldetor.android.photo.SelectFrameActivity;

import standin.StandIn;
import standin.StartApp;

/**
 * Native graphics let the first test lay out the grid and draw it into a real screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaldetorAdManagerTest {

	private Handler handler;
	private SelectFrameActivity grid;
	private RelativeLayout panel;

	@Before
	public void setUp() throws Exception {
		SinContextTest.newProcess();
		// A handler on the main looper, so work AdUtil posts through it runs on idleMainLooper.
		handler = new Handler(Looper.getMainLooper());
	}

	@After
	public void tearDown() throws Exception {
		SinContextTest.oldProcess();
	}

	private void openGrid() {
		grid = Robolectric.buildActivity(SelectFrameActivity.class).setup().get();
		panel = (RelativeLayout) grid.findViewById(R.id.ad_panel);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each case gets a new view in the panel, so no earlier provider's view is left behind.
	 */
	private TaldetorAdView freshAdView() {
		panel.removeAllViews();
		TaldetorAdView ad = new TaldetorAdView(grid);
		panel.addView(ad);
		return ad;
	}

	/** After the start the frame grid shows the in-house banner the remote settings name, fetched from the ad server. */
	@Test
	public void frameGridShowsTheBannerOfTheRemoteSettings() throws Exception {
		SinContextTest.launchWithSettings();
		openGrid();
		TaldetorAdView ad = (TaldetorAdView) panel.getChildAt(0);
		assertEquals(TaldetorAdView.AdProvilderPolicy.TALDETOR, ad.provider);
		final TaldetorBannerView banner = (TaldetorBannerView) ad.getCurrentView();
		PromoActivityTest.await(() -> banner.getDrawable() != null);
		// The keywords "kids photo frames" from the settings are joined with commas, sent encoded
		// as kids%2Cphoto%2Cframes.
		assertTrue(String.valueOf(StandIn.RECEIVED), StandIn.RECEIVED.contains("GET ads.example/android/banner.php?v=5&keywords=kids%2Cphoto%2Cframes"));
		// Forces a layout pass so the banner gets a height after its image has arrived.
		grid.getWindow().getDecorView().requestLayout();
		ShadowLooper.idleMainLooper();
		assertTrue(banner.isShown() && banner.getHeight() > 0);
		StartApp.shoot(grid.getWindow().getDecorView(), new File("target/frame_grid.png"));
	}

	/** Each provider value of this app's settings item, as TaldetorAdManager reads it (Mobclix ones become AdSense on SDK 11+). */
	@Test
	public void eachProviderOfTheSettingsShowsItsView() throws Exception {
		openGrid();
		// Each row is a provider value and the expected view class; null means no view at all
		// ("ALL"). NONE, BANNER and an empty value all give the in-house banner.
		Object[][] cases = {
				{ "TALDETOR", TaldetorBannerView.class }, { "ADSENSE", GoogleAdView.class }, { "ADMOB", AdView.class },
				{ "MOBCLIX", GoogleAdView.class }, { "MOBCLIX_ADMOB", GoogleAdView.class }, { "MOBCLIX_ALL", GoogleAdView.class },
				{ "ALL", null }, { "NONE", TaldetorBannerView.class }, { "BANNER", TaldetorBannerView.class },
				{ "", TaldetorBannerView.class } };
		for (Object[] c : cases) {
			TaldetorAdView ad = freshAdView();
			AdUtil.onSinConfigurationChange(grid, settings("{'itemUri':'kidsframes','adProvider':'" + c[0] + "'}"), ad, handler);
			ShadowLooper.idleMainLooper();
			View view = ad.getCurrentView();
			// The message names the failing provider value.
			assertEquals(String.valueOf(c[0]), c[1], view == null ? null : view.getClass());
		}

		// "ad_provider" wins over "adProvider"; an item for another app prepares nothing
		TaldetorAdView ad = freshAdView();
		// The second call, for another app, must leave the ADSENSE view in place.
		AdUtil.onSinConfigurationChange(grid, settings("{'itemUri':'kidsframes','adProvider':'ADMOB','ad_provider':'ADSENSE'}"), ad, handler);
		AdUtil.onSinConfigurationChange(grid, settings("{'itemUri':'otherapp','adProvider':'ADMOB'}"), ad, handler);
		ShadowLooper.idleMainLooper();
		assertEquals(GoogleAdView.class, ad.getCurrentView().getClass());
	}

	/** A Mobclix view hands its place to the fallback named by the failure code; other codes leave the first view. */
	@Test
	public void aFailedMobclixLoadFlipsToTheFallbackProvider() throws Exception {
		openGrid();
		// Each row is a policy, the load result the Mobclix view reports (0 means loaded) and the
		// view expected after it. The same -10100 gives GoogleAdView under MOBCLIX_ALL but a plain
		// View under MOBCLIX_ADMOB.
		Object[][] cases = {
				{ TaldetorAdView.AdProvilderPolicy.MOBCLIX_ALL, 0, MobclixMMABannerXLAdView.class },
				{ TaldetorAdView.AdProvilderPolicy.MOBCLIX_ALL, -750, AdView.class },
				{ TaldetorAdView.AdProvilderPolicy.MOBCLIX_ALL, -10100, GoogleAdView.class },
				{ TaldetorAdView.AdProvilderPolicy.MOBCLIX_ALL, -1006, TaldetorBannerView.class },
				{ TaldetorAdView.AdProvilderPolicy.MOBCLIX_ADMOB, -750, AdView.class },
				{ TaldetorAdView.AdProvilderPolicy.MOBCLIX_ADMOB, -10100, View.class },
				{ TaldetorAdView.AdProvilderPolicy.MOBCLIX_TALDETOR, -503, TaldetorBannerView.class } };
		try {
			for (Object[] c : cases) {
				// A static setting; finally puts 0 back so later tests load normally.
				MobclixAdView.setLoadResult((Integer) c[1]);
				TaldetorAdView ad = freshAdView();
				ad.start((TaldetorAdView.AdProvilderPolicy) c[0]);
				ShadowLooper.idleMainLooper();
				assertEquals(c[0] + " " + c[1], c[2], ad.getCurrentView().getClass());
			}
		} finally {
			MobclixAdView.setLoadResult(0);
		}
	}

	/** Settings with one category for this app's type holding the given item. */
	private static JSONObject settings(String item) throws Exception {
		// Single quotes become double quotes, so an item can't hold a literal apostrophe.
		return new JSONObject(("{'categories':[{'category':'photo','categoryItems':[" + item + "]}]}").replace('\'', '"'));
	}
}
