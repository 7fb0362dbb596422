package com.taldetor.facebook;

/**
 * One grid item: a photo, an album or a friend. imageUrl is the thumbnail (for an album its web
 * link), imageSource the full-size picture handed back as "path".
 */
public class FacebookImage {

	/**
	 * For friends, the adapter asks the Graph for the picture URL with this id and ignores
	 * imageUrl.
	 */
	private String imageId;
	private String imageTitle;
	/**
	 * Albums never download this URL; the adapter shows a fixed cover instead.
	 */
	private String imageUrl;
	private String imageSource;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageTitle() {
		return imageTitle;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}
}
