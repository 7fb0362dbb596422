package com.taldetor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.taldetor.android.L;
import com.taldetor.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo files of the app: folders under <sdcard>/<image_dir>, picked pictures, scaled decoding and saving.
 */
public class PhotoUtils {

	private static final String TAG = "PhotoUtils - ";

	/**
	 * Creates <sdcard>/<image_dir>/<subDir>.
	 */
	public static void createCustomDir(String subDir, Context context) {
		// An existing folder is left as it is.
		imageDir(context, subDir).mkdirs();
	}

	/**
	 * Deletes the files in <sdcard>/<dirRelativeToSdcard>.
	 */
	public static void clearDir(Context context, String dirRelativeToSdcard) {
		// listFiles gives null when the folder is missing or is not a folder.
		File[] files = new File(Environment.getExternalStorageDirectory(), dirRelativeToSdcard).listFiles();
		if (files != null) {
			for (File file : files) {
				// Not recursive: a non-empty subfolder stays, since delete() fails on it.
				file.delete();
			}
		}
	}

	/**
	 * The file path of the picture picked from the album (data's Uri): a file Uri's path, the media store's
	 * DATA column, or else a copy of the content in <image_dir>/<cache_dir>.
	 */
	public static String getRealPathFromAlbumPic(Activity activity, Intent data) {
		Uri uri = data.getData();
		// A file Uri already holds the path, so no resolver query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		try {
			Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			}
		} catch (Exception e) {
			L.d(TAG, "getRealPathFromAlbumPic() no DATA column for ", uri);
		}
		if (path == null) {
			try {
				InputStream is = activity.getContentResolver().openInputStream(uri);
				// Named "album_<millis>" with no extension, in <image_dir>/<cache_dir>.
				File file = FileUtils.writeSdCard(activity.getString(R.string.image_dir) + "/" + activity.getString(R.string.cache_dir),
						"album_" + System.currentTimeMillis(), is);
				// writeSdCard leaves the stream open, so it is closed here.
				is.close();
				if (file != null) path = file.getAbsolutePath();
			} catch (IOException e) {
				L.e(TAG, "getRealPathFromAlbumPic() failed reading ", uri, e);
			}
		}
		L.d(TAG, "getRealPathFromAlbumPic() ", uri, " -> ", path);
		return path;
	}

	/**
	 * The file path of the camera picture: tmpFile if the camera wrote it, else the Uri it returned, else its
	 * "data" thumbnail saved in <image_dir>/<cache_dir>. null when there is none.
	 */
	public static String getRealPathFromCameraPic(Activity activity, Intent data, File tmpFile) {
		// A missing tmpFile also has length 0, so either case means the camera did not write
		// there.
		if (tmpFile != null && tmpFile.length() > 0) {
			return tmpFile.getAbsolutePath();
		}
		if (data != null && data.getData() != null) {
			return getRealPathFromAlbumPic(activity, data);
		}
		// The small "data" thumbnail is saved as JPEG in <image_dir>/<cache_dir>, without telling
		// the gallery.
		if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
			return saveBitmapToSdCard(activity.getString(R.string.cache_dir), "camera_" + System.currentTimeMillis(),
					(Bitmap) data.getExtras().get("data"), activity, Bitmap.CompressFormat.JPEG, false).getAbsolutePath();
		}
		return null;
	}

	/**
	 * Decodes the picture at path to fit in maxWidth x maxHeight, the box turned to the picture's own
	 * orientation (so orientation, given by callers in different conventions, is not needed). null if it
	 * cannot be decoded.
	 */
	public static Bitmap getScaledBitmapFromRealPath(String path, int maxWidth, int maxHeight, int orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int w = options.outWidth, h = options.outHeight;
		if (w <= 0 || h <= 0) {
			return null;
		}
		// Example: a 3000x2000 picture with a box of 480x800 gets the box 800x480.
		if ((w > h) != (maxWidth > maxHeight)) {
			int t = maxWidth; maxWidth = maxHeight; maxHeight = t;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles while halving again still leaves both sides at or above the box. For 3000x2000
		// into 800x480: size 2 gives 1500x1000, and size 4 would make the width 750, below 800, so
		// it stays at 2.
		while (w / (options.inSampleSize * 2) >= maxWidth && h / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap b = BitmapFactory.decodeFile(path, options);
		if (b == null) {
			return null;
		}
		// Continuing the example: min(800/1500, 480/1000) = 0.48, which gives 720x480. A factor of
		// 1 or more leaves the bitmap as decoded, so it is never enlarged.
		float factor = Math.min((float) maxWidth / b.getWidth(), (float) maxHeight / b.getHeight());
		if (factor < 1) {
			// Math.max keeps a very thin picture at least 1 pixel on each side.
			Bitmap scaled = scale(b, Math.max(1, (int) (b.getWidth() * factor)), Math.max(1, (int) (b.getHeight() * factor)));
			// Safe to drop the decoded bitmap because scale always returns a different object.
			b.recycle();
			b = scaled;
		}
		L.d(TAG, "getScaledBitmapFromRealPath() ", path, " ", w, "x", h, " -> ", b.getWidth(), "x", b.getHeight());
		return b;
	}

	/**
	 * A new bitmap of src at width x height, even at src's own size: callers recycle src or the result and keep
	 * the other (FrameView.save, WallPostActivity).
	 */
	public static Bitmap scale(Bitmap src, int width, int height) {
		Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
		// createScaledBitmap can return src itself at the same size; the copy keeps the two
		// separate, so recycling one leaves the other usable.
		return scaled != src ? scaled : src.copy(src.getConfig(), true);
	}

	/**
	 * Writes the bitmap to <sdcard>/<image_dir>/<subDir>/<baseName>.png (or .jpg for JPEG) and returns that
	 * file; when notifyMediaScanner the gallery is told of it.
	 */
	public static File saveBitmapToSdCard(String subDir, String baseName, Bitmap bitmap, Context context,
			Bitmap.CompressFormat format, boolean notifyMediaScanner) {
		File dir = imageDir(context, subDir);
		dir.mkdirs();
		// Any format other than JPEG gets the ".png" name.
		File file = new File(dir, baseName + (format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png"));
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality 100; PNG is lossless and ignores it.
			bitmap.compress(format, 100, out);
			out.close();
		} catch (IOException e) {
			L.e(TAG, "saveBitmapToSdCard() failed ", file.getAbsolutePath(), e);
		}
		if (notifyMediaScanner) {
			new MediaScannerNotifier(context, file.getAbsolutePath(), format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/png");
		}
		// The File is returned whether or not the write succeeded.
		return file;
	}

	private static File imageDir(Context context, String subDir) {
		return new File(new File(Environment.getExternalStorageDirectory(), context.getString(R.string.image_dir)), subDir);
	}
}
