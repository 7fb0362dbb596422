package com.taldetor.android.promo;

import android.graphics.drawable.Drawable;

/**
 * One app offered on the promo screen.
 */
public class PromoApp {

	private String appName;
	private String appUid;
	private String appPackage;
	private String message;
	/**
	 * Starts as "" so callers can show or compare it without a null check; setVersion(null) brings
	 * null back.
	 */
	private String version = "";
	private String iconUrl;
	private String screenshotUrl;
	/**
	 * This class has no setters for the two drawables, so they stay null unless assigned within
	 * it.
	 */
	private Drawable iconDrawable;
	private Drawable screenshotDrawable;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppUid() {
		return appUid;
	}

	public void setAppUid(String appUid) {
		this.appUid = appUid;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getScreenshotUrl() {
		return screenshotUrl;
	}

	public void setScreenshotUrl(String screenshotUrl) {
		this.screenshotUrl = screenshotUrl;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public Drawable getScreenshotDrawable() {
		return screenshotDrawable;
	}
}
