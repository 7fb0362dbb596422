package com.taldetor.android.analytics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.taldetor.android.promo.PromoActivityTest;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

	/** The market's install broadcast reaches the manifest's receiver, which forwards from/to/campaign; one missing "to" is dropped. */
	@Test
	public void aCompleteReferrerIsForwardedAndAnIncompleteOneIgnored() throws Exception {
		StandIn.start();
		// RECEIVED is shared by every test in the run, so only requests logged after this index
		// belong to this one.
		int from = StandIn.RECEIVED.size();
		String forwarded = "GET analytics.example/referrer.php?action=2&from=photo_kidsframes&to=kidsframes&campaign=promo_install";
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "from=photo_kidsframes&campaign=incomplete"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "from=photo_kidsframes&to=kidsframes&campaign=promo_install"));
		// This wait only proves the complete referrer arrived.
		PromoActivityTest.await(() -> StandIn.RECEIVED.contains(forwarded));
		// The pause gives a wrongly forwarded incomplete referrer time to arrive, so the equality
		// below would catch it.
		Thread.sleep(200);
		List<String> pings = new ArrayList<String>();
		for (String r : StandIn.RECEIVED.subList(from, StandIn.RECEIVED.size())) {
			if (r.contains("referrer.php")) {
				pings.add(r);
			}
		}
		assertEquals(List.of(forwarded), pings);
	}
}
