package com.taldetor.android.photo.adapter;

/**
 * One picture of ImageAdapter: a URL to download, or (URL null) a drawable resource, with an optional title.
 */
public class Image {

	/**
	 * null means the picture is the drawable resId instead of a download.
	 */
	private String imageUrl;
	private String imageTitle;
	/**
	 * Only read; nothing in this class assigns it, so it holds 0 unless set here.
	 */
	private int resId;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageTitle() {
		return imageTitle;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public int getResId() {
		return resId;
	}
}
