package com.taldetor.android.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.taldetor.android.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Supplies drawables, colors and typefaces from the app resources or from a theme zip on the SD
 * card under themeSourceFolder. The source is selected by setSource.
 */
public class ThemeManager {
	private static final String TAG = "ThemeManager - ";

	/**
	 * ThemeType drives the switch in init; the string constants below are separate and are not
	 * mapped to it here.
	 */
	enum ThemeType {def, kiddy, girly};
	
	static final String kidTheme = "kiddy";
	static final String girlyTheme = "girly";
	static final String defaultTheme = "default";
	private static final String THEME_DEFAULT = "resources";
	private String themeSource = THEME_DEFAULT;
	private final String themeSourceFolder = "PlayGameSite/puzzle/";
	private final String cacheRootFolder = "PlayGameSite/puzzle/.cache/";
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	

	ThemeType currentTheme = ThemeType.def;
	
	//theme elements
	private int textTitleColor = Color.WHITE;
	private int textSubTitleColor = Color.WHITE;
	private int textColor = Color.WHITE;
	private ShapeDrawable defaultDrawable = null;
	private static Typeface typeFaceTitle = Typeface.DEFAULT; 
	private static Typeface typeFaceSubTile = Typeface.DEFAULT; 
	private static Typeface typeFaceText = Typeface.DEFAULT;
	private Application application = null;
	
	public ThemeManager(Application application) {
		this.application = application;
		init(application);
	}

	private void init(Context c) {
		// Every branch is empty, so whatever currentTheme holds, init ends with the same reset
		// values.
		switch (currentTheme) {
		case def:

			break;

		case girly:

			break;

		case kiddy:

			break;
		}
		//clear
		textSubTitleColor = Color.WHITE;
		textColor = Color.WHITE;
		textTitleColor = Color.WHITE;
		typeFaceTitle = Typeface.DEFAULT;
		typeFaceSubTile = Typeface.DEFAULT;
		typeFaceText = Typeface.DEFAULT;
		defaultDrawable = new ShapeDrawable(new RectShape());
		defaultDrawable.getPaint().setColor(Color.BLACK);
		// The fallback drawable is a black 320x480 rectangle, returned when a theme zip cannot be
		// read.
		defaultDrawable.setBounds(0, 0, 320, 480);

		typeFaceTitle = Typeface.DEFAULT;
		
	}

	public Drawable getDrawableByName(String fName) {
		Drawable result = null;
		if (themeSource.equals(THEME_DEFAULT)) {
			//check if comes with extension
			String name = fName;
			// Resource names cannot contain a dot, so any extension is cut off at the first dot. A
			// name that begins with a dot is left whole.
			if(fName.indexOf(".") > 0)
				name = fName.substring(0, fName.indexOf("."));				
			result = application.getResources().getDrawable(ResManager.getResDrawableId(application, name));
		}
		else {
			//load data from local theme zip file
			File zFile = FileUtils.getFileFromSdCard(this.themeSourceFolder, themeSource);
			L.d(TAG, "getDrawableByName() name:", fName);
			Bitmap bitmap = null;
			//check if in cache
			if ((bitmap = bitmapCache.get(fName)) != null){
				result = new BitmapDrawable(bitmap);		
			} else {
				try (ZipFile zipFile = new ZipFile(zFile)) {
					ZipEntry entry = zipFile.getEntry(fName);
					// A missing zip entry returns null, not defaultDrawable, so callers must
					// handle both null and the fallback.
					if(entry == null)
						return null;
					InputStream is = zipFile.getInputStream(entry);
					if(is == null) {
						L.d(TAG, "getDrawableByName() name:", fName, " is null");
						zipFile.close();
						return result;
					}
					BitmapFactory.Options opts = new BitmapFactory.Options();
					bitmap = BitmapFactory.decodeStream(is, null, opts);
					
					// A failed decode caches null, so the next call misses the cache and reads the
					// zip again.
					bitmapCache.put(fName, bitmap);
					
					is.close();				
					zipFile.close();
					
					L.d(TAG, "getDrawableByName() name:", fName, " bitmap:", bitmap);
					result = new BitmapDrawable(bitmap);
					
				} catch (ZipException e) {
					e.printStackTrace();
					L.e("ThemeManager - getDrawableByName() faild loading drawable from zFile:" + zFile.getAbsolutePath() + " fName:" + fName, e);
					result = defaultDrawable;
				} catch (IOException e) {
					e.printStackTrace();
					L.e("ThemeManager - getDrawableByName() faild loading drawable from zFile:" + zFile.getAbsolutePath() + " fName:" + fName, e);
					result = defaultDrawable;
				}
			}
		}
		return result;
	}
	
	public Typeface getTypefaceByName(String typeFaceName){
		return null;
	}

	public int getTextColor() {
		return textColor;
	}
	
	public int getTextTitleColor(){
		return textTitleColor;
	}
	
	public int getTextSubTitleColor(){
		return textSubTitleColor;
	}

	public static Typeface getTitleTypeface() {
		return typeFaceTitle;
	}

	public static Typeface getSubTileTypeface() {
		return typeFaceSubTile;
	}
	
	public static Typeface getTextTypeface(){
		return typeFaceText;
	}
	
	public String getSource() {
		return themeSource;
	}

	/**
	 * Changing the source drops the cached bitmaps from the old theme before the colors and
	 * typefaces are reloaded.
	 */
	public void setSource(String source) {
		this.themeSource = source;
		// clean cache
		bitmapCache.clear();
		loadTextColors();
		loadTypeFaces();
		System.gc();
	}

	private void loadTextColors() {
		// loadTextColors always opens a zip, even for the default "resources" source, and for that
		// source failures are only logged.
		File zFile = FileUtils.getFileFromSdCard(this.themeSourceFolder, themeSource);
		//load data from local theme zip file
		try (ZipFile zipFile = new ZipFile(zFile)) {
			ZipEntry entry = zipFile.getEntry("colors.xml");
			if(entry == null)
				L.d(TAG, "loadTextColors() enrty not found for colors.xml");
			else {
				InputStream is = zipFile.getInputStream(entry);
				if(is != null) {
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			        DocumentBuilder builder = factory.newDocumentBuilder();
			        // never load external entities from theme files
			        builder.setEntityResolver(new EntityResolver() {
			        	public InputSource resolveEntity(String publicId, String systemId) {
			        		return new InputSource(new StringReader(""));
			        	}
			        });
			        Document dom = builder.parse(is);
	
			        NodeList items = dom.getDocumentElement().getElementsByTagName("color");
					
					// The color entries are only logged; none of the text color fields are
					// changed.
					for (int i=0;i<items.getLength();i++){
				        Node item = items.item(i);
				        String name = item.getNodeName();
				        L.d(TAG, "loadTextColors() name:", name, " item:", item, " value:", item.getNodeValue(), " attributes:", item.getAttributes().getNamedItem("name"));
				    }
					is.close();
					zipFile.close();
				}
				else {
					L.d(TAG, "loadTextColors() inputStream is null for colors.xml");					
					zipFile.close();					
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
			L.e("ThemeManager - loadTextColors() faild loading colors zFile:" + zFile.getAbsolutePath(), e);			
		} catch (IOException e) {
			e.printStackTrace();
			L.e("ThemeManager - getDrawableByName() faild loading colors zFile:" + zFile.getAbsolutePath(), e);
		} catch (ParserConfigurationException e) {			
			L.e("ThemeManager - getDrawableByName() faild loading colors zFile:" + zFile.getAbsolutePath(), e);
			e.printStackTrace();
		} catch (SAXException e) {			
			L.e("ThemeManager - getDrawableByName() faild loading colors zFile:" + zFile.getAbsolutePath(), e);
			e.printStackTrace();
		}				
	}
	
	private void loadTypeFaces() {
	}

	private void loadTypeFace(ZipFile zipFile, String typeFaceTitle) throws IOException {
	}

	/**
	 * Returns false and writes nothing when the stream is null. Otherwise it copies the font into
	 * cacheFontFile and closes the input stream.
	 */
	private boolean cacheTypeFace(InputStream is, File cacheFontFile) throws IOException {
		if(is == null) {
			L.d(TAG, "cacheTypeFace() inputStream is null:");
			return false;
		}
		FileUtils.copyInputStream(is, new FileOutputStream(cacheFontFile));
		is.close();
		return true;
	}
}
