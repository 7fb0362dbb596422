package com.taldetor.android.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinFileUtil {
	
	private static final int MAX_BUFFER_SIZE = 1024;

	/**
	 * Reads only the first line of the file, the JSON index written by encodeFiles; returns null
	 * if the file cannot be read or parsed.
	 */
	public static JSONArray getSinFileMeta(File sinFile) {
		JSONArray result = null;
		try {
			RandomAccessFile saveImageFile = new RandomAccessFile(sinFile, "r");
			String jsonSaveString = saveImageFile.readLine();
			result = new JSONArray(jsonSaveString);		
			saveImageFile.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Output layout: one line holding a JSON array of {start, size} entries, then CRLF, then the
	 * files' bytes concatenated in array order. Each start is an offset into the data section, not
	 * into the whole file; for example, files of 10 and 5 bytes give starts 0 and 10.
	 */
	public static void encodeFiles(File[] saveFiles, File sinFile) throws IOException{
		int start = 0;
		JSONArray checkpointDataInfo = new JSONArray();
		File tempFile = File.createTempFile("sin", ".sin");
		RandomAccessFile tempFileRaf = new RandomAccessFile(tempFile, "rw");
		
		JSONObject jsObj;
		for (int i = 0; i < saveFiles.length; i++) {
			RandomAccessFile raf = new RandomAccessFile(saveFiles[i], "r");
            // File length is cast to int, so each input file must stay below 2 GB.
            int l = (int) saveFiles[i].length();
            int readed = 0;
            // A short read adds fewer bytes, and EOF stops the loop early, so readed holds the
            // bytes actually copied.
            while (readed != l) {
            	byte b[];
                if (l - readed > MAX_BUFFER_SIZE)
                    b = new byte[MAX_BUFFER_SIZE];
                else
                    b = new byte[l - readed];
                int len = 0;
                if ( (len = raf.read(b)) == -1)
                    break;
                tempFileRaf.write(b, 0, len);
                readed += len;
            }
            raf.close();
            start += readed;
			// This is where the file began: the running total before this file was added.
			int indexOfFileStart = start - readed;
			int countOfFileBytes = readed;
			try {
				jsObj = new JSONObject();
				jsObj.put("start", indexOfFileStart);
				jsObj.put("size", countOfFileBytes);
				checkpointDataInfo.put(jsObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tempFileRaf.close();
		
		// This opens the file with "rw" and does not truncate it, so a longer existing file keeps
		// its old trailing bytes after the new data.
		RandomAccessFile sinRaf = new RandomAccessFile(sinFile, "rw");
		String jsonFileInfoStr = checkpointDataInfo.toString();
		String dataLineStr = jsonFileInfoStr + "\r\n";
		sinRaf.writeBytes(dataLineStr);
		sinRaf.seek(0);
		String dataStr = sinRaf.readLine();
		
		RandomAccessFile finalRaf = new RandomAccessFile(tempFile, "rw");
		int l = (int) finalRaf.length();
        int readed = 0;
        while (readed != l) {
        	byte b[];
            if (l - readed > MAX_BUFFER_SIZE)
                b = new byte[MAX_BUFFER_SIZE];
            else
                b = new byte[l - readed];
            int len = 0;
            if ( (len = finalRaf.read(b)) == -1)
                break;
            sinRaf.write(b, 0, len);
            readed += len;
        }
		sinRaf.close();
		finalRaf.close();
		tempFile.delete();
	}
	
	public static ByteArrayInputStream getFileAsStream(int fileIndex, File sinFile){
		byte[] bytes = getFileAsBytes(fileIndex, sinFile);
		return new ByteArrayInputStream(bytes);
	}
	
	/**
	 * The data section begins after the index line plus 2 bytes for the CRLF. This assumes the
	 * platform default charset matches the bytes writeBytes wrote, which holds only for ASCII
	 * JSON.
	 */
	public static byte[] getFileAsBytes(int fileIndex, File sinFile){
		byte[] data = null;
		try {
			int start = 0;
			int size = 0;
			RandomAccessFile finalRaf = new RandomAccessFile(sinFile, "r");
			String dataStr = finalRaf.readLine();
			int lengthJSON= dataStr.getBytes().length + 2;
			
			try {
				JSONArray jsArray = new JSONArray(dataStr);
				// An index beyond the array throws JSONException; that is only logged, so start
				// and size stay 0 and an empty array is returned.
				JSONObject jsObj = (JSONObject) jsArray.get(fileIndex);
				start = jsObj.optInt("start") + lengthJSON;
				size = jsObj.optInt("size");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finalRaf.seek(start);
			data = new byte[size];
			// A single read call may return fewer than size bytes, and the rest of the array then
			// stays zero.
			finalRaf.read(data);
			finalRaf.close();
		} catch (IOException e) {
			System.out.println("IOException:");
			e.printStackTrace();
		}
		return data;	
	}
	
	public static void main(String[] args) {
		File files = new File("../puzzle-simpson/res/drawable");
		FileFilter ff = new FileFilter() {
			
			public boolean accept(File pathname) {
				return pathname.getName().startsWith("image_");
			}
		};
		
		System.out.println(files.getAbsolutePath());
		File[] listFiles = files.listFiles(ff);
		for(File path : listFiles){
			System.out.println("file:" + path.getName());
		}
		File toFile = new File("c:\\workspace-android\\simpson-1");
		try {
			encodeFiles(listFiles, toFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONArray meta = getSinFileMeta(toFile);
		
		System.out.println("Files in sinFile:" + meta.length());
	}
}
