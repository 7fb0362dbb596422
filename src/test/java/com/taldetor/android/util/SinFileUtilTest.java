package com.taldetor.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SinFileUtilTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file(String name, byte[] bytes) throws Exception {
		File f = dir.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	/** Files packed into a .sin container are listed in its index and come back whole, as bytes and as a stream. */
	@Test
	public void encodedFilesAreIndexedAndReadBack() throws Exception {
		byte[] big = new byte[2500];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 7);
		}
		byte[] small = "\r\nsmall".getBytes("UTF-8");
		File sin = new File(dir.getRoot(), "pack.sin");
		SinFileUtil.encodeFiles(new File[] { file("a.png", big), file("b.txt", small) }, sin);

		JSONArray meta = SinFileUtil.getSinFileMeta(sin);
		assertEquals("[{\"start\":0,\"size\":2500},{\"start\":2500,\"size\":7}]", meta.toString());
		assertArrayEquals(small, SinFileUtil.getFileAsBytes(1, sin));
		ByteArrayInputStream in = SinFileUtil.getFileAsStream(0, sin);
		byte[] read = new byte[big.length + 1];
		assertEquals(big.length, in.read(read));
		assertArrayEquals(big, Arrays.copyOf(read, big.length));
	}
}
