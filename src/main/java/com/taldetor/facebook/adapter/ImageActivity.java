package com.taldetor.facebook.adapter;

/**
 * Base of the Facebook picture screens: the same image callback as the Flickr screens, which posts
 * each downloaded image to the UI thread.
 */
public class ImageActivity extends com.taldetor.android.flickr.webview.ImageActivity {
}
