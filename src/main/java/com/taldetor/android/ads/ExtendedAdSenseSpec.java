package com.taldetor.android.ads;

import com.google.ads.AdSenseSpec;

/**
 * The AdSense spec the ad views build; the setters it inherits return AdSenseSpec, hence the
 * casts at the call sites.
 */
public class ExtendedAdSenseSpec extends AdSenseSpec {

	public ExtendedAdSenseSpec(String clientId) {
		// The client id goes to AdSenseSpec unchanged; nothing is added here.
		super(clientId);
	}
}
