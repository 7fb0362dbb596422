package com.taldetor.android.util;

import android.os.Environment;

import com.taldetor.android.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the SD card; directories are given relative to its root.
 */
public class FileUtils {

	private static final String TAG = "FileUtils - ";

	public static boolean isSdcardAvailable() {
		// Only MEDIA_MOUNTED counts; a card mounted read-only gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getFileFromSdCard(String dirRelativeToSdcard, String fileName) {
		return new File(new File(Environment.getExternalStorageDirectory(), dirRelativeToSdcard), fileName);
	}

	/**
	 * Copies the stream into <sdcard>/<dir>/<fileName> (the directory is created); the stream is left open.
	 * Returns the file, or null when it could not be written.
	 */
	public static File writeSdCard(String dirRelativeToSdcard, String fileName, InputStream is) {
		File file = getFileFromSdCard(dirRelativeToSdcard, fileName);
		try {
			// If the folder cannot be made, FileOutputStream throws an IOException, which is
			// caught below.
			file.getParentFile().mkdirs();
			copyInputStream(is, new FileOutputStream(file));
			L.d(TAG, "writeSdCard() written ", file.getAbsolutePath());
			return file;
		} catch (IOException e) {
			L.e(TAG, "writeSdCard() failed ", file.getAbsolutePath(), e);
			// Removes a partly written file so a later cache read does not decode a truncated
			// copy.
			file.delete();
			return null;
		}
	}

	/**
	 * Copies all of in into out and closes out.
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// out is closed even when reading fails; in is left to the caller.
			out.close();
		}
	}
}
