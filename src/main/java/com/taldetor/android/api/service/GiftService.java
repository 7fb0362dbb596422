/*
 * Talks to the gallery server with HTTP query strings built on Constants.galleryUrl, parsing JSON
 * replies through NetUtils and GiftFactory. loadGifts and loadGallery return maps that stay empty
 * or partly filled when parsing fails, since JSONException is caught and only printed. The addGift
 * overloads send, copy or upload a gift and report true only when the reply's status is "ok".
 * Every free-text value passes through encode before it joins the query.
 */
package com.taldetor.android.api.service;

import android.util.Log;

import com.taldetor.android.api.Constants;
import com.taldetor.android.api.factory.GiftFactory;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftService{
	
	private static final String TAG = "GiftService - ";
	public HashMap<String, ArrayList<Gift>> loadGifts(int profileId, String category) {
		// Create url for load user gifts
		String baseUrl = Constants.galleryUrl + "?query=loadgifts";
		// profileId is sent as a plain number; only category is encoded, so a category "a&b"
		// arrives as a%26b.
		String params = "&profileId=" + profileId + "&category=" + encode(category);	
		JSONObject json = NetUtils.getToJson(baseUrl + params);
		
		// Create related objects
		ArrayList<Gift> uploadedGifts = new ArrayList<Gift>();
		ArrayList<Gift> receivedGifts = new ArrayList<Gift>();		
		HashMap<String, ArrayList<Gift>> gifts = new HashMap<String, ArrayList<Gift>>();

		
		// Parsing JSON
		try {
			// A missing "gifts" key throws JSONException, so the caller gets an empty map rather
			// than a map holding empty lists.
			JSONObject giftsJson = json.getJSONObject("gifts");
			Log.d(TAG, "loadGifts : giftsJson is " +giftsJson);
			if(!giftsJson.equals(null)){				
				// Create uploaded gifts list
				JSONArray uploadedGiftsArray = giftsJson.getJSONArray("uploaded");				
				Log.d(TAG, "uploadedGiftsArray:::" + uploadedGiftsArray.toString());
				for(int i=0; i<uploadedGiftsArray.length(); i++){
					// Each element is cast to JSONObject, so an entry that is not an object throws
					// ClassCastException, which the JSONException catch does not handle.
					JSONObject uploadedGiftJson = (JSONObject) uploadedGiftsArray.get(i);
					Gift uploadedGift = GiftFactory.createGift(uploadedGiftJson);
					uploadedGifts.add(uploadedGift);
				}
				// Create received gifts list
				JSONArray receivedGiftsArray = giftsJson.getJSONArray("received");
				for(int i=0; i<receivedGiftsArray.length(); i++){
					JSONObject receivedGiftJson = (JSONObject) receivedGiftsArray.get(i);
					Gift receivedGift = GiftFactory.createGift(receivedGiftJson);
					receivedGifts.add(receivedGift);
				}
				
				// Both keys are put only after both arrays parse, so a missing "received" array
				// drops the uploaded list as well.
				gifts.put("uploadedGifts", uploadedGifts);
				gifts.put("receivedGifts", receivedGifts);
			}else
				Log.d(TAG, "Connection error | null response");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return gifts;
	}

	public HashMap<String, Object> loadGallery(int page, int limit, String category) {
		// Create url for pages
		String baseUrl = Constants.galleryUrl + "?query=loadgallery";
		// page and limit are sent as given, with no range check here; page 2 and limit 20 add
		// &page=2&limit=20.
		String params = "&page=" + page +"&limit=" + limit + "&category=" + encode(category);
		JSONObject json = NetUtils.getToJson(baseUrl + params);
		
		// Create hash map and list for gifts
		HashMap<String, Object> galleryMap = new HashMap<String, Object>();
		ArrayList<Gift> gallery = new ArrayList<Gift>();
		
		 
		try {
			JSONArray galleryArray = json.getJSONArray("gallery");
			Log.d(TAG, "loadGallery : galleryArray = " +galleryArray);
			if(!galleryArray.equals(null)){
				for(int i=0; i<galleryArray.length(); i++){
					JSONObject galleryItemJson = (JSONObject) galleryArray.get(i);
					Gift galleryItem = GiftFactory.createGift(galleryItemJson);
					gallery.add(galleryItem);
				}
				
				galleryMap.put("gallery", gallery);
				// page and total are read from the reply's top level beside the gallery array; if
				// either is missing, the exception leaves "gallery" already in the map but page
				// and total absent.
				galleryMap.put("page", json.getInt("page"));
				galleryMap.put("total", json.getInt("total"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return galleryMap;
	}

	public boolean addGift(Profile fromProfile, Profile toProfile,
			String category, String description, int giftId, boolean isChecked) {
		boolean result = false;
		// The checkbox flag travels as isPublic, 1 when checked and 0 otherwise.
		int isPublic = 0;
		if(isChecked)
			isPublic = 1;
		
		String baseUrl = Constants.galleryUrl + "?query=sendgift";
		String params = "&fromProfileId=" + fromProfile.getId() 
			+ "&toProfileId=" + toProfile.getId()
			+ "&giftCategory=" + encode(category)
			+ "&giftDesctiption=" + encode(description)
			+ "&giftId=" + giftId
			+ "&isPublic=" + isPublic;		
		JSONObject json = NetUtils.getToJson(baseUrl + params);
		try {
			if (!json.equals(null)) {
				// Any status other than "ok" gives false, and a missing status key throws, which
				// also leaves false.
				if (json.getString("status").equals("ok")) {
					result = true;
				} else {
					result = false;
				}
				Log.i(TAG, "addGift() i.e. sendGift() is " + result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same flow as the giftId overload, but uses the copygift query and names the gift by its
	 * encoded giftUrl instead of a stored id.
	 */
	public boolean addGift(Profile fromProfile, Profile toProfile,
			String category, String description, String giftUrl, boolean isChecked) {
		boolean result = false;
		int isPublic = 0;
		if (isChecked)
			isPublic = 1;
		
		
		
		String baseUrl = Constants.galleryUrl + "?query=copygift";
		String params = "&fromProfileId=" + fromProfile.getId() 
			+ "&toProfileId=" + toProfile.getId()
			+ "&giftCategory=" + encode(category)
			+ "&giftDesctiption=" + encode(description)
			+ "&giftUrl=" + encode(giftUrl)
			+ "&isPublic=" + isPublic;		
		JSONObject json = NetUtils.getToJson(baseUrl + params);
		try {
			if (!json.equals(null)) {
				if (json.getString("status").equals("ok")) {
					result = true;
				} else {
					result = false;
				}
				Log.i(TAG, "addGift() i.e. upload gift to gallery( copy to server ) is " + result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean addGift(Profile fromProfile, Profile toProfile,
			String fbProfileUrl, String fbName,
			String category, String description, InputStream iStream, boolean isChecked) {
		// Unpacks both profiles' ids and names and delegates to the upload overload below.
		return addGift(fromProfile.getId(), toProfile.getId(), fromProfile.getName(), toProfile.getName(), fbProfileUrl, fbName, category, description, iStream, isChecked);
	}
	
	public boolean addGift(int fromProfileId, int toProfileId,
			String fromProfileName, String toProfileName,
			String fbProfileUrl, String fbName,
			String category, String description, InputStream iStream, boolean isChecked) {
		boolean result = false;
		int isPublic = 0;
		if (isChecked)
			isPublic = 1;
		
		
		String baseUrl = Constants.galleryUrl;
		// Unlike the other calls, no ?query= part is added; this string, which begins with =1, is
		// passed as is to doUpload along with the bare base URL.
		String params = "=1&fromProfileId=" + fromProfileId
		+ "&toProfileId=" + toProfileId
		+ "&giftCategory=" + encode(category)
		+ "&giftDesctiption=" + encode(description)
		+ "&isPublic=" + isPublic
		+ "&fbProfileUrl=" + encode(fbProfileUrl)
		+ "&fromProfileName=" + encode(fromProfileName)
		+ "&toProfileName=" + encode(toProfileName)
		+ "&fbName=" + encode(fbName);
		
		try {
			// The stream is uploaded with a .png suffix; an IOException from the upload is caught
			// and leaves the result false.
			String giftJson = NetUtils.doUpload(iStream, baseUrl, params, ".png");
			Log.i(TAG, "response:::::::::"+ giftJson);
			
			if (!giftJson.equals(null)) {
				JSONObject json = new JSONObject(giftJson);
				if (json.getString("status").equals("ok")) {
					result = true;
				} else {
					result = false;
				}
				Log.i(TAG, "addGift() i.e. upload gift from phone to gallery(server)");
			}
		} catch (IOException e1) {		
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/** The value URL-encoded as a query value (UTF-8); null is sent as "null", as before. */
	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the wrapped exception is not
			// expected in practice.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
