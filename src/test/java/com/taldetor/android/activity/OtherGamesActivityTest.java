package com.taldetor.android.activity;

import static com.taldetor.android.promo.PromoActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.R;

import standin.StandIn;

/** Other games: the catalog's categories (game-server stand-in), then a category's apps (market stand-in). */
@RunWith(RobolectricTestRunner.class)
public class OtherGamesActivityTest {

	@Before
	public void setUp() {
		StandIn.start();
		StandIn.RECEIVED.clear();
	}

	/**
	 * Builds a row straight from the adapter, without a layout pass. Each call returns a new view.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Categories with icons; a category lists its apps; a tap pings the tracker and opens the market page. */
	@Test
	public void categoryListsAppsAndTapOpensMarket() throws Exception {
		OtherGamesActivity games = Robolectric.buildActivity(OtherGamesActivity.class).setup().get();
		ListView categories = (ListView) games.findViewById(R.id.si_app_category_list_view);
		// The adapter is only set once the categories have arrived.
		await(() -> categories.getAdapter() != null);
		assertEquals(2, categories.getAdapter().getCount());
		View photo = row(categories, 0);
		assertEquals("Photo Apps", ((TextView) photo.findViewById(R.id.si_app_category_text_id)).getText());
		ImageView icon = (ImageView) photo.findViewById(R.id.si_app_category_icon_id);
		assertNull(icon.getDrawable()); // the row comes back at once, its icon later
		await(() -> icon.getDrawable() != null);
		assertEquals("Kids Games", ((TextView) row(categories, 1).findViewById(R.id.si_app_category_text_id)).getText());

		// The row is built outside the list, so this relies on the row's own click listener to
		// start the next screen.
		photo.performClick();
		Intent open = shadowOf(games).getNextStartedActivity();
		assertEquals("photo", open.getStringExtra("catalog"));
		OtherGamesListActivity market = Robolectric.buildActivity(OtherGamesListActivity.class, open).setup().get();
		assertEquals("Market - Photo Apps", ((TextView) market.findViewById(R.id.si_puzzle_licence_title)).getText());
		ListView apps = (ListView) market.findViewById(R.id.other_games_list);
		await(() -> apps.getAdapter().getCount() == 2);
		View pet = row(apps, 0);
		assertEquals("Pet Frames", ((TextView) pet.findViewById(R.id.list_item_text)).getText());
		// The app icon arrives later and is set as the background, not as the drawable.
		await(() -> ((ImageView) pet.findViewById(R.id.list_item_image)).getBackground() != null);

		// Position 0 and id 0 reach the list's item-click listener.
		apps.performItemClick(pet, 0, 0);
		// Source is type_id, then target id, campaign (the category) and action 1.
		String referrer = "from=photo_kidsframes&to=petframes&campaign=photo&action=1";
		await(() -> StandIn.RECEIVED.contains("GET tracker.example/referrer.php?" + referrer));
		// The tracker ping carries the referrer raw; the market link carries it URL-encoded.
		assertEquals("market://details?id=com.bramerel.petframes&referrer=" + URLEncoder.encode(referrer, "UTF-8"),
				shadowOf(market).getNextStartedActivity().getDataString());
	}
}
