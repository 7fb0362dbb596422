package com.taldetor.facebook.upload;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.taldetor.android.util.Utils;
import com.taldetor.facebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks a text naming where the user is (from the device location, named by the Geocoder), for a
 * Facebook post or caption. With location turned off it says so and closes.
 */
public class LocationListActivity extends TextListActivity implements LocationListener {

	private LocationManager mLocationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpList(R.layout.fb_select_location_based_text, R.id.locationListId);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		// GPS comes first; the network provider is used only when GPS is off.
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		// With both providers off, the toast is shown and the screen closes with RESULT_CANCELED.
		if (provider == null) {
			Utils.showToastLong(this, R.string.msg_location_disabled);
			finish();
			return;
		}
		Location location = mLocationManager.getLastKnownLocation(provider);
		if (location != null) {
			showLocation(location);
		} else {
			// With no cached fix, waits for the first update with no minimum time or distance;
			// onLocationChanged then stops the updates.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
		}
	}

	/* the Geocoder may go to the network, so the names are looked up off the UI thread */
	private void showLocation(final Location location) {
		new Thread() {
			public void run() {
				final List<String> texts = new ArrayList<String>();
				try {
					List<Address> addresses = new Geocoder(LocationListActivity.this, Locale.getDefault())
							.getFromLocation(location.getLatitude(), location.getLongitude(), 3);
					for (Address a : addresses) {
						if (a.getLocality() != null) {
							texts.add(a.getLocality() + ", " + a.getCountryName());
						}
						if (a.getMaxAddressLineIndex() >= 0) {
							texts.add(a.getAddressLine(0));
						}
					}
				} catch (Exception e) {
					// A Geocoder failure, such as no network or no geocoding service, falls
					// through to the coordinates.
					e.printStackTrace();
				}
				if (texts.isEmpty()) {
					// Locale.US keeps the decimal point whatever the device locale is, e.g.
					// "48.1372, 11.5755".
					texts.add(String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude()));
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// showTexts sets the list's adapter, so it runs on the UI thread.
						showTexts(texts.toArray(new String[texts.size()]));
					}
				});
			}
		}.start();
	}

	public void onLocationChanged(Location location) {
		// One fix is enough.
		mLocationManager.removeUpdates(this);
		showLocation(location);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationManager != null) {
			// Stops the updates if the screen closes before a fix arrives. Removing when none are
			// registered does nothing.
			mLocationManager.removeUpdates(this);
		}
	}
}
