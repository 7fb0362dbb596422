package com.taldetor.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.taldetor.android.L;

/**
 * Tells the media scanner of a new file (so the gallery shows it): connects, scans the file, disconnects.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection connection;
	private final String path;
	private final String mimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
		// connect() is asynchronous; the scan starts only in onMediaScannerConnected.
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	public void onScanCompleted(String path, Uri uri) {
		L.d("MediaScannerNotifier - scanned ", path, " uri:", uri);
		// Each instance scans one file and then releases the connection; creating it is all a
		// caller does.
		connection.disconnect();
	}
}
