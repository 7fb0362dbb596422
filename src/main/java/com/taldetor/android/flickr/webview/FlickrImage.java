package com.taldetor.android.flickr.webview;

/**
 * One Flickr photo of FlickrImageAdapter: its id, title and the URLs of its sizes.
 */
public class FlickrImage {

	/**
	 * All fields are null until their setters run.
	 */
	private String id;
	private String title;
	private String largeUrl;
	private String smallUrl;
	private String thumbUrl;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLargeUrl() {
		return largeUrl;
	}

	public void setLargeUrl(String largeUrl) {
		this.largeUrl = largeUrl;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public void setSmallUrl(String smallUrl) {
		this.smallUrl = smallUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
}
