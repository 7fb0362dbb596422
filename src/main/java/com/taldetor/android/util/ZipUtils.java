/*
 * Builds and reads zip archives of puzzle images on external storage. packDrawablesToZip writes a
 * fresh archive holding each raw resource under its resource entry name plus ".jpg".
 * addDrawablesToZip2 copies any entries of that same archive into a ".new" sibling, appends the
 * resources, then renames the sibling over the original. numberOfFilesInZip and isZipValid only
 * open archives to count or test their entries. Each method catches its IOException and prints it,
 * so callers get no signal of failure beyond a default result.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	private static final String TAG = "ZipUtils - ";
	/**
	 * Size of each copy chunk; every copy loop reads at most this many bytes into an array of this
	 * length created per call.
	 */
	private static int BUFFER = 1024;

	public static void packDrawablesToZip(Context context, String puzzlePref,
			String nbTiles, int[] drawwableResources) {

		try {
			// The archive name is prefix, tile count and a fixed 0, e.g. "cat", "9" gives
			// "cat-9-0.zip"; addDrawablesToZip2 builds the same name, so both methods target one
			// file.
			String fileName = puzzlePref + "-" + nbTiles + "-" + 0 + ".zip";
			File file = Utils.getFileFromSdCard("puzzle/", fileName);
			String ext = ".jpg";

			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(file);
			ZipOutputStream out = new ZipOutputStream(dest);
			byte data[] = new byte[BUFFER];

			Resources res = context.getResources();

			for (int i = 0; i < drawwableResources.length; i++) {
				InputStream inputStream = res
						.openRawResource(drawwableResources[i]);
				origin = new BufferedInputStream(inputStream);

				// The name always ends in ".jpg" whatever the resource holds, e.g. a resource
				// whose entry name is tile_3 is stored as "tile_3.jpg".
				ZipEntry entry = new ZipEntry(res
						.getResourceEntryName(drawwableResources[i]) + ext);
				out.putNextEntry(entry);
				int count;

				// read returns -1 at end of stream and may return fewer than BUFFER bytes, so only
				// count bytes are written each pass.
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				out.flush();
				out.closeEntry();
				origin.close();
			}
			out.close();

		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	public static void addDrawablesToZip2(Context context, String puzzlePref,
			String nbTiles, int[] drawwableResources) {
		try {
			String fileName = puzzlePref + "-" + nbTiles + "-" + 0 + ".zip";
			File file = Utils.getFileFromSdCard("puzzle/", fileName);

			ZipFile zip = null;
			// If the archive is missing or unreadable, zip stays null and only the drawables are
			// written, still through the ".new" file and rename.
			if (file.exists() && file.canRead()) {
				zip = new ZipFile(file);
			}

			// The old entries and the drawables go into a new archive, which then replaces the old one.
			File newFile = new File(file.getPath() + ".new");
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(newFile);
			ZipOutputStream out = new ZipOutputStream(dest);
			byte data[] = new byte[BUFFER];

			// An empty Vector enumeration makes the copy loop run zero times when zip is null, so
			// zip.getInputStream below is only reached with an open archive.
			Enumeration enumer = zip != null ? zip.entries() : new Vector().elements();
			ZipEntry zip_entry = null;

			while (enumer.hasMoreElements()) {
				zip_entry = (ZipEntry) enumer.nextElement();

				origin = new BufferedInputStream(zip.getInputStream(zip_entry));
				// Only the name is carried over into a new entry, so the output stream works out
				// size, CRC and compression for the copy itself.
				ZipEntry entry = new ZipEntry(zip_entry.getName());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				out.flush();
				out.closeEntry();
				origin.close();
			}
			Resources res = context.getResources();
			for (int i = 0; i < drawwableResources.length; i++) {
				origin = new BufferedInputStream(res.openRawResource(drawwableResources[i]));
				// A resource whose name matches an entry already copied makes putNextEntry throw a
				// ZipException, which ends the method in the catch before the rename.
				out.putNextEntry(new ZipEntry(res.getResourceEntryName(drawwableResources[i]) + ".jpg"));
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				out.closeEntry();
				origin.close();
			}
			if (zip != null)
				zip.close();
			// Closing the output writes the archive's central directory, so this must precede the
			// rename or the replacement would not be a complete zip.
			out.close();
			newFile.renameTo(file);
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	/**
	 * Counts non-directory entries whose name ends with ext in the fixed "puzzle/" folder; a
	 * missing or unreadable archive returns 0, the same as one with no matches.
	 */
	public static int numberOfFilesInZip(String fileName, String ext) {
		int numberOfFiles = 0;
		File zFile = Utils.getFileFromSdCard("puzzle/", fileName);
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zFile);
			Enumeration entries = zipFile.entries();

			ZipEntry entry = null;
			String zipName = null;

			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				zipName = entry.getName();
				if (zipName.endsWith(ext))
					numberOfFiles++;
			}
			zipFile.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return numberOfFiles;
	}

	/**
	 * True only when the archive opens and has at least one entry; an empty but well-formed
	 * archive, or one that fails to open, gives false.
	 */
	public static boolean isZipValid(String fpath, String fname) {
		boolean isZipValid = false;
		File zFile = FileUtils.getFileFromSdCard(fpath, fname);
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zFile);
			Enumeration entries = zipFile.entries();
			ZipEntry entry = null;

			if (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				entry.getName();
				isZipValid = true;
			}
			zipFile.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isZipValid;
	}
}
