// Stand-in for the legacy Google AdMob SDK's AdSize (the SDK cannot be had).
package com.google.ads;

public class AdSize {

	/** 320 x 50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
