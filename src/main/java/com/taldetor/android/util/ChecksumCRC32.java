package com.taldetor.android.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC32 of a file (first) and its size in bytes (second).
 */
public class ChecksumCRC32 {

	public static Pair<Long, Long> doChecksum(String filePath) {
		CRC32 crc = new CRC32();
		long size = 0;
		try {
			InputStream in = new FileInputStream(filePath);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				crc.update(buffer, 0, n);
				size += n;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing file gives (0, 0); a read error part way gives the CRC and size of the bytes
		// read so far.
		return new Pair<Long, Long>(crc.getValue(), size);
	}
}
