package com.taldetor.android.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {
	public static Cursor getContactsHasEmail(Context context){
		return null;
		
	}
	
	/**
	 * Queries the old Contacts provider email table with no projection, filter or sort; the caller
	 * owns the returned Cursor and must close it.
	 */
	public static Cursor getContactsHasEmail2(Context context){
		ContentResolver cr                           = context.getContentResolver();		
		return cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, null, null, null);
	}
	
	public static Cursor getAllContatcs(Context context){
		ContentResolver cr                           = context.getContentResolver();			
		// Rows are sorted by the "person" column so that all methods of one contact come back
		// together.
		return cr.query(Contacts.ContactMethods.CONTENT_URI, 
				null, null, null, "person ASC");
	}	
	/**
	 * The contacts classes are loaded by name and their column names read through reflection, so
	 * that one method covers both the ContactsContract API and the older Contacts.People API.
	 */
	public static void setContactPhoto(Context context, Bitmap photo, long person){
		// make photo as byte array with default format and quality		
		Class<?> contactsClass;
		try {
			if (ReflectionUtils.isApiMoreThan4())
				contactsClass = Class.forName("android.provider.ContactsContract$Data");
			else
				contactsClass = Class.forName("android.provider.Contacts$People");
		
			Uri photoUri = (Uri) ReflectionUtils.getStaticFieldValue(contactsClass, "CONTENT_URI");
			// The photo is stored as JPEG at quality 80.
			byte[] buffer = Utils.generateBitstream(photo, Bitmap.CompressFormat.JPEG, 80);
			ContentResolver contentResolver = context.getContentResolver();
			if (ReflectionUtils.isApiMoreThan4()) {				
				ContentValues values = new ContentValues();
				int photoRow = -1;
				Class<?> photoClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Photo");
				// Selects this raw contact's existing photo data row, so that a second call
				// updates that row instead of adding another photo.
				String where = ReflectionUtils.getStaticFieldAsString(contactsClass, "RAW_CONTACT_ID")
						+ " = " + person + " AND " 
						+ ReflectionUtils.getStaticFieldAsString(contactsClass, "MIMETYPE") + "==" + "'" + ReflectionUtils.getStaticFieldAsString(photoClass, "CONTENT_ITEM_TYPE") + "'";
				
				Cursor cursor = contentResolver.query(photoUri,
						null, where, null, null);
				// getColumnIndexOrThrow throws if the _ID column is missing; it is read before
				// moveToFirst because an empty cursor still has columns.
				int idIdx = cursor.getColumnIndexOrThrow(ReflectionUtils.getStaticFieldAsString(contactsClass, "_ID"));
				if (cursor.moveToFirst()) {
					photoRow = cursor.getInt(idIdx);
				}
				cursor.close();

				values.put(ReflectionUtils.getStaticFieldAsString(contactsClass, "RAW_CONTACT_ID"), person);
				values.put(ReflectionUtils.getStaticFieldAsString(contactsClass, "IS_SUPER_PRIMARY"), 1);
				values.put(ReflectionUtils.getStaticFieldAsString(photoClass, "PHOTO"), buffer);
				values.put(ReflectionUtils.getStaticFieldAsString(contactsClass, "MIMETYPE"), ReflectionUtils.getStaticFieldAsString(photoClass, "CONTENT_ITEM_TYPE"));

				Uri uri = (Uri) ReflectionUtils.getStaticFieldValue(contactsClass, "CONTENT_URI");
				// photoRow stays -1 when no photo row exists, which chooses insert over update.
				if (photoRow >= 0) {
					contentResolver.update(uri, values, ReflectionUtils.getStaticFieldAsString(contactsClass, "_ID") + " = " + photoRow, null);
				} else {
					contentResolver.insert(uri, values);
				}
			} else {
				System.out.println("api level <=4");
				// On the older API the photo is written to the person URI built from the person
				// id.
				Uri personUri = ContentUris.withAppendedId(photoUri, person);
				Contacts.People.setPhotoData(contentResolver, personUri,
						buffer);
			}
		} catch (ClassNotFoundException e) {			
			e.printStackTrace();
		}
		
		
	}

	public static void getUsersByEmails(final Context context){
		new Thread(){
			@Override
			public void run() {
				String usersUrl = SinContext.serverUrl + "?query=getUsers";
				JSONObject reqData = new JSONObject();
				JSONArray emails = new JSONArray();
				Cursor cursor = getContactsHasEmail2(context);
				while (cursor != null && cursor.moveToNext())
					emails.put(cursor.getString(cursor.getColumnIndex(Contacts.ContactMethods.DATA)));
				if (cursor != null)
					cursor.close();
				try {
					reqData.put("emails", emails);
				} catch (JSONException e) {
				}
				JSONObject users = NetUtils.getToJson(usersUrl + "&data=" + URLEncoder.encode(reqData.toString()));
				L.d("ShareUtils - getUsersByEmails() users:", users);
			}
			
		}.start();
	}

	
}
