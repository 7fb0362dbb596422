package com.taldetor.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.taldetor.android.L;
import com.taldetor.android.SinPreferenceManager;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

	/** The phone's contacts: the old contact methods table and the newer data table, in SQLite. */
	public static class ContactsProvider extends ContentProvider {
		private SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, person INTEGER, kind INTEGER, data TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, is_super_primary INTEGER, mimetype TEXT, data15 BLOB)");
			return true;
		}

		private static String table(Uri uri) {
			return ContactsContract.AUTHORITY.equals(uri.getAuthority()) ? "data" : "contact_methods";
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.equals(Contacts.ContactMethods.CONTENT_EMAIL_URI)) {
				selection = "kind = " + Contacts.KIND_EMAIL;
			}
			return db.query(table(uri), projection, selection, args, null, null, sort);
		}

		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(table(uri), values, selection, args);
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	private Context context;

	@Before
	public void setUp() {
		StandIn.start();
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, Contacts.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contactMethod(2, Contacts.KIND_EMAIL, "lee@mail.example");
		contactMethod(1, Contacts.KIND_POSTAL, "1 Main St");
		contactMethod(1, Contacts.KIND_EMAIL, "dana@mail.example");
	}

	@After
	public void tearDown() {
		L.debugLogEnabled = false;
	}

	private void contactMethod(int person, int kind, String data) {
		ContentValues values = new ContentValues();
		values.put(Contacts.ContactMethods.PERSON_ID, person);
		values.put(Contacts.ContactMethods.KIND, kind);
		values.put(Contacts.ContactMethods.DATA, data);
		context.getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, values);
	}

	private static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(name)));
		}
		cursor.close();
		return values;
	}

	/** Contacts with e-mail give only the e-mail addresses; all contacts give every method, grouped by person. */
	@Test
	public void contactsWithEmailAndAllContacts() {
		assertEquals("[lee@mail.example, dana@mail.example]", column(ShareUtils.getContactsHasEmail2(context), "data").toString());
		assertEquals("[1, 1, 2]", column(ShareUtils.getAllContatcs(context), "person").toString());
	}

	/** A contact's photo is stored in its photo row: added the first time, replaced the next. */
	@Test
	public void contactPhotoIsAddedThenReplaced() {
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ShareUtils.setContactPhoto(context, photo, 7);
		photo.eraseColor(Color.BLUE);
		ShareUtils.setContactPhoto(context, photo, 7);

		Cursor rows = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals(7, rows.getLong(rows.getColumnIndex("raw_contact_id")));
		assertEquals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, rows.getString(rows.getColumnIndex("mimetype")));
		assertEquals(1, rows.getInt(rows.getColumnIndex("is_super_primary")));
		assertArrayEquals(Utils.generateBitstream(photo, Bitmap.CompressFormat.JPEG, 80), rows.getBlob(rows.getColumnIndex("data15")));
		rows.close();
	}

	/** The contacts' e-mails are sent to the portal service, which answers which of them are its users. */
	@Test
	public void usersByEmailsAsksThePortal() throws Exception {
		SinPreferenceManager.accountEmail = "dana@mail.example";
		Utils.addUser(context);
		await("?query=addUser&");
		L.debugLogEnabled = true;
		ShareUtils.getUsersByEmails(context);

		String sent = await("?query=getUsers&data=");
		String data = URLDecoder.decode(sent.substring(sent.indexOf("&data=") + 6), "UTF-8");
		assertEquals("[\"lee@mail.example\",\"dana@mail.example\"]", new JSONObject(data).getJSONArray("emails").toString());
		String answer = null;
		for (int i = 0; i < 200 && answer == null; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.msg.startsWith("ShareUtils - getUsersByEmails() users:")) {
					answer = item.msg.substring(item.msg.indexOf(':') + 1);
				}
			}
			Thread.sleep(50);
		}
		JSONArray users = new JSONObject(answer).getJSONArray("users");
		assertEquals(1, users.length());
		assertEquals("dana@mail.example", users.getJSONObject(0).getString("email"));
	}

	private static String await(String part) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			synchronized (StandIn.RECEIVED) {
				for (String received : StandIn.RECEIVED) {
					if (received.contains(part)) {
						return received;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not received: " + part);
	}
}
