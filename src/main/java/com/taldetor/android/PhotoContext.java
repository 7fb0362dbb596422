/*
 * Holds process-wide photo state in a singleton created on the first getContext call: the recent
 * and original image paths, the image type and the orientation. Each field is a plain get/set pair
 * with no checks. Type and orientation start as PORTRAIT (0); LANDSCAPE is 1.
 */
package com.taldetor.android;

public class PhotoContext {

	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;
	public static final String IMAGE_URL = "http://portal.example/android/photo/";
	private int imageType = PORTRAIT;

	private static PhotoContext context = null;
	private String recentImagePath = null;
	private String originalImagePath = null;
	private int imageOrientation = PORTRAIT;

	private PhotoContext() {

	}
	
	/**
	 * Creates the instance on first use with no locking, then returns the same one.
	 */
	public static PhotoContext getContext() {
		if (context == null) {
			context = new PhotoContext();
		}

		return context;
	}

	public String getRecentImagePath() {
		return recentImagePath;
	}

	public void setRecentImagePath(String recentImagePath) {
		this.recentImagePath = recentImagePath;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public String getOriginalImagePath() {
		return originalImagePath;
	}

	public void setOriginalImagePath(String originalImagePath) {
		this.originalImagePath = originalImagePath;
	}

	public void setImageOrientation(int imageOrientation) {
		this.imageOrientation = imageOrientation;
	}

	public int getImageOrientation() {
		return this.imageOrientation;
	}

}
