/*
 * Builds a list screen of ways to save, upload, share or set one image that arrives in the
 * launching intent. onCreate copies the image URI and settings from intent extras into fields,
 * then fills a sectioned SaveExportAdapter with items whose click listeners call the methods
 * below. Local saves, wallpaper setting and gallery uploads run on worker threads and post their
 * toasts back to the UI thread. Network uploads are handed to other activities started by class
 * name, and their outcomes return through onActivityResult, keyed by request codes. Most actions
 * read the shared uri or fileAbsolutePath fields, so onCreate must have run with intent data
 * present.
 */
package com.taldetor.android.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.api.controller.GiftController;
import com.taldetor.android.ui.share.SaveExportAdapter.SmartAdapterItem;
import com.taldetor.android.util.ActivityUtil;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.MediaScannerNotifier;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.TaldetorInstallAlert;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * All state for one share session lives in instance fields set in onCreate and read later by click
 * handlers, dialog buttons and worker threads.
 */
public class SaveExportActivity extends Activity {

	/**
	 * Prefix for log calls; callers pass it together with the method name.
	 */
	public static final String TAG = "SaveExportActivity - ";

	/**
	 * Intent extra names read by onCreate. Some are reused as extra names when values are passed
	 * on, such as ORIENTATION_KEY, SUBJECT_KEY, BODY_KEY and the two Flickr keys.
	 */
	final public static String
		SUBJECT_KEY 					= "subject", 
		BODY_KEY						= "body",
		APP_TYPE_KEY					= "appType",
		APP_UID_KEY						= "appUID",
		APP_GALLERY_NAME				= "appGalleryName",
		APP_SHOW_CONTACT_ICON			= "showContactIcon",
		APP_SHOW_PUBLIC_GALLERY			= "showPublicGallery",
		FOLDER_NAME_KEY					= "subFolderName",
		ORIENTATION_KEY					= "orientation",
		FILE_ABSOLUTE_PAth_KEY			= "fileAbsolutePath",
		FB_APP_ID_KEY					= "fbAppId",
		FB_APP_NAME_KEY					= "fbAppName",
		FLICKR_APP_KEY					= "fApiKey",
		FLICKR_APP_SECRET_KEY			= "fApiSecret",
		USER_ID_KEY						= "appUserId",
		USER_SOCIAL_PROVIDER_KEY		= "socialProvider",
		USER_FB_ACCESS_TOKEN_KEY		= "fbToken",
		USER_FB_PROFILE_URL_KEY			= "fbProfileUrl", 
		USER_NAME_KEY					= "fbName"; 
	
	//////////////////// Request codes
	final public static int REQUEST_UPLOAD_TO_FLICKR = 0x41;
	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult, so each
	 * value must stay distinct.
	 */
	final public static int REQUEST_POST_TO_FB_WALL = 0x45;
	final public static int REQUEST_GET_FB_USER_INFO = 0x46;
	final public static int REQUEST_UPLOAD_TO_PICASA = 0x47;
	
	/**
	 * Empty-string defaults stay in place when the intent lacks the matching extra.
	 */
	private String subject = "", body = "", appType = "", appUid = "", subFolderName = "", fileAbsolutePath = "", 
		fbAppId = "", fbAppName = "", fApiKey = "", fApiSecret = "", appGalleryName = "", userSocialProvider = "";
	
	/**
	 * userFBToken stays null until a token extra arrives; uploadToFacebook, postToFBWall and
	 * uploadToGallery treat null as "no token".
	 */
	private String userFBToken = null, userFBProfileUrl = "", userFBName = "";
	
	/**
	 * Both default to true and decide in onCreate whether the gallery item and the contact-icon
	 * section are added.
	 */
	private boolean showContactIcon = true, showPublicGallery = true;
	
	/**
	 * Zero means no user id was given; uploadToGallery refuses to upload while it is 0.
	 */
	private int appUserId = 0; 
	
	/**
	 * Image to act on, taken from the intent data; saving, sharing, the contact icon and gallery
	 * upload all read its path.
	 */
	private Uri uri = null;
	
	/**
	 * Requested screen orientation, where -1 leaves the orientation unchanged; the same value is
	 * passed to bitmap scaling and to the contact-icon activity.
	 */
	private int orientation = 1;
	
	/**
	 * Wallpaper bitmap, decoded on the first wallpaper request and reused by later ones.
	 */
	private Bitmap bitmap = null;
	
	/**
	 * Held in a field so the worker thread in setAsWallpaper can dismiss it on the UI thread.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Alias for the activity inside anonymous listeners and threads, where this would name the
	 * inner class.
	 */
	Activity self = this;
	
	/**
	 * Install-suggestion entry with the keys app_name, app_package, app_icon (a drawable id, read
	 * back as Integer) and app_desc. The package constant is a compile-time constant, so its value
	 * is inlined here even though it is declared further down.
	 */
	public static final HashMap<Object, Object> PICSIN = new HashMap<Object, Object>() {
		{
			put("app_name", "PicsIn");
			put("app_package", PICSIN_PACKAGE);
			put("app_icon", R.drawable.sin_ic_share_picsin);
			put("app_desc", "Install PicsIn from Market, apply effects and have a fun.");
		}
	};
	
	public static final HashMap<Object, Object> PICSIN_EFFECTS = new HashMap<Object, Object>() {
		{
			put("app_name", "PicsIn Effects");
			put("app_package", PICSIN_EFFECTS_PACKAGE );
			put("app_icon", R.drawable.sin_ic_share_picsin_effects);
			put("app_desc", "Install PicsIn Magic Effects from Market, apply effects and have a fun.");
		}
	};
	
	/**
	 * Static list of install suggestions; onCreate offers an entry only when no installed share
	 * target already has that package.
	 */
	public static ArrayList<HashMap<Object,Object>> apps = new ArrayList<HashMap<Object,Object>>(){
		{
			add(PICSIN);
			add(PICSIN_EFFECTS);
		}
	};
	
	private static final String PICSIN_PACKAGE = "com.bramerel.picsinstudio";
	private static final String PICSIN_EFFECTS_PACKAGE = "com.bramerel.picsineffects";
	
	/**
	 * Filled in onCreate with the package of every activity that accepts an image share, and used
	 * to hide install suggestions for apps already present.
	 */
	private ArrayList<String> sharedAppsPackages = new ArrayList<String>();
	
	private int APP_FREE = 0, APP_PRO = 1, applicationType = APP_FREE;
	
	/**
	 * Points at the static apps list after onCreate, so its maps are shared by every instance of
	 * this screen.
	 */
	private ArrayList<HashMap<Object,Object>> currentApps = null;
	
	/**
	 * Kept in fields so button listeners can dismiss them, and so the overwrite prompt can reopen
	 * the save dialog.
	 */
	private AlertDialog 
		saveToSDCardDialog = null, 
		sendSMSDialog = null; 
	
	private File file; 
	
	/**
	 * Content view of the dialog being built; reassigned each time a dialog is inflated.
	 */
	private View dialogView;
	
	private EditText fileNameEditText = null,
		phoneNumberEditText = null;
	
	/**
	 * renamedFileName is set from the name field when Ok is pressed and read by doSaveToSDCard.
	 * fileExtension includes its dot and is recomputed on every saveToSDCard call.
	 */
	private String renamedFileName = null, fileExtension = ".png";
	
	/**
	 * Folder chooser inside the save dialog.
	 */
	private Spinner packageNames = null;
	
	/**
	 * Names of the visible top-level directories of external storage; the spinner adapter reads
	 * this array directly for its count and its rows.
	 */
	private String[] fileNamesInDirectory;
	
	/**
	 * Replaced with the external storage path at the start of each saveToSDCard call.
	 */
	private String rootFolder = "mnt/sdcard";

	
	/**
	 * Activities found in onCreate that accept an ACTION_SEND image share.
	 */
	private List<ResolveInfo> sharedApps;
	
	/**
	 * Share targets appear in the list only when their package equals one of these names exactly.
	 */
	final String[] showingApps = new String[] {
			
			"com.android.bluetooth",
			"com.google.android.gm",
			"com.htc.android.mail",
			"com.android.mms",
			PICSIN_PACKAGE,
			PICSIN_EFFECTS_PACKAGE
	};
	
	/**
	 * Each optional extra overwrites its default only when its key is present. The Flickr key, the
	 * Flickr secret, the Facebook app id and the Facebook app name are required; a missing one
	 * throws IllegalStateException before the layout is set. The list is then built in a fixed
	 * order: the save section, the share section (fixed items, installed share targets, install
	 * suggestions) and, when enabled, the set-as section.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentApps = apps;
		
		ActivityUtil.noNotificationBar(this);
		ActivityUtil.noTitleBar(this);
		
		Intent intent = getIntent();
		
	    if (intent.hasExtra(APP_SHOW_CONTACT_ICON)) {
			this.showContactIcon = intent.getBooleanExtra(APP_SHOW_CONTACT_ICON, true);
			
			L.d(TAG, "onCreate() - showContactIcon:", this.showContactIcon);
		}
	    
	    if (intent.hasExtra(APP_SHOW_PUBLIC_GALLERY)) {
			this.showPublicGallery = intent.getBooleanExtra(APP_SHOW_PUBLIC_GALLERY, true);
			
			L.d(TAG, "onCreate() - showPublicGallery:", this.showPublicGallery);
		}
	    
	    if (intent.hasExtra(APP_GALLERY_NAME)) {
			this.appGalleryName = intent.getStringExtra(APP_GALLERY_NAME);
			
			L.d(TAG, "onCreate() - appGalleryName:", this.appGalleryName);
		}
	    
		if (intent.hasExtra(APP_TYPE_KEY)) {
			this.appType = intent.getStringExtra(APP_TYPE_KEY);
		
			L.d(TAG, "onCreate() - appType:", this.appType);
		}
		
		if (intent.hasExtra(APP_UID_KEY)) {
			this.appUid = intent.getStringExtra(APP_UID_KEY);
		
			L.d(TAG, "onCreate() - appUID:", this.appUid);
		}
		
		if (intent.hasExtra(SUBJECT_KEY)) {
			this.subject = intent.getStringExtra(SUBJECT_KEY);
			
			L.d(TAG, "onCreate() - subject:", this.subject);
		}
		
		if (intent.hasExtra(BODY_KEY)) {
			this.body = intent.getStringExtra(BODY_KEY);
			L.d(TAG, "onCreate() - body:", this.body);
		}
		
		if (intent.hasExtra(FOLDER_NAME_KEY)) {
			this.subFolderName = intent.getStringExtra(FOLDER_NAME_KEY);
			
			L.d(TAG, "onCreate() - subFolderName:", this.subFolderName);
		}
		
		if (intent.hasExtra(FILE_ABSOLUTE_PAth_KEY)) {
			this.fileAbsolutePath = intent.getStringExtra(FILE_ABSOLUTE_PAth_KEY);
			
			L.d(TAG, "onCreate() - fileAbsolutePath:", this.fileAbsolutePath);
		}
		
		if (intent.getData() != null) {
			this.uri = intent.getData();
			
			// handle fileAbsolutePath
			if (this.fileAbsolutePath == null ||this.fileAbsolutePath.equals("")) {
				
				
				this.fileAbsolutePath = uri.getPath();
				
			}
			
			L.d(TAG, "onCreate() - uri:", this.uri);
		}
		
		if (intent.hasExtra(ORIENTATION_KEY)) {
			this.orientation = intent.getIntExtra(ORIENTATION_KEY, 1);
			
			L.d(TAG, "onCreate() - orientation:", this.orientation);
		}
		
		// These four checks run in this order, so the first missing key ends onCreate and nothing
		// below it runs, including setContentView.
		if (intent.hasExtra(FLICKR_APP_KEY)) {
			this.fApiKey =  intent.getStringExtra(FLICKR_APP_KEY);
			
			L.d(TAG, "onCreate() - fApiKey: " , this.fApiKey);
		} else {
			throw new IllegalStateException();
		}
		
		if (intent.hasExtra(FLICKR_APP_SECRET_KEY)) {
			this.fApiSecret =  intent.getStringExtra(FLICKR_APP_SECRET_KEY);
			L.d(TAG, "onCreate() - fApiSecret received");
		} else {
			throw new IllegalStateException();
		}
		
		if (intent.hasExtra(FB_APP_ID_KEY)) {
			this.fbAppId =  intent.getStringExtra(FB_APP_ID_KEY);
			
			L.d(TAG, "onCreate() - fbAppId: " , this.fbAppId);
		} else {
			throw new IllegalStateException();
		}
		
		if (intent.hasExtra(FB_APP_NAME_KEY)) {
			this.fbAppName =  intent.getStringExtra(FB_APP_NAME_KEY);
			
			L.d(TAG, "onCreate() - fbAppName: " , this.fbAppName);
		} else {
			throw new IllegalStateException();
		}
		
		if (intent.hasExtra(USER_ID_KEY)) {
			// A missing extra leaves 0, which keeps gallery upload disabled.
			this.appUserId =  intent.getIntExtra(USER_ID_KEY,0);
			
			L.d(TAG, "onCreate() - appUserId: " , this.appUserId);
		}
		
		if (intent.hasExtra(USER_SOCIAL_PROVIDER_KEY)) {
			this.userSocialProvider =  intent.getStringExtra(USER_SOCIAL_PROVIDER_KEY);
			
			L.d(TAG, "onCreate() - userSocialProvider: " , this.userSocialProvider);
		}
		
		if (intent.hasExtra(USER_FB_ACCESS_TOKEN_KEY)) {
			this.userFBToken =  intent.getStringExtra(USER_FB_ACCESS_TOKEN_KEY);
			
			L.d(TAG, "onCreate() - fbToken received");
		}
		
		if (intent.hasExtra(USER_FB_PROFILE_URL_KEY)) {
			this.userFBProfileUrl =  intent.getStringExtra(USER_FB_PROFILE_URL_KEY);
			
			L.d(TAG, "onCreate() - userFBProfileUrl: " , this.userFBProfileUrl);
		}
		
		if (intent.hasExtra(USER_NAME_KEY)) {
			this.userFBName =  intent.getStringExtra(USER_NAME_KEY);
			
			L.d(TAG, "onCreate() - userFBName: " , this.userFBName);
		}

		// Any value but -1 is handed to setRequestedOrientation; the default 1 is the platform's
		// portrait value.
		if (orientation != -1) {
			this.setRequestedOrientation(orientation);
		}
		
		setContentView(R.layout.save_export_main_layout);
				
		ListView listView = (ListView)findViewById(R.id.export_list_view);
		// Headers and items show in the order addUnit is called.
		SaveExportAdapter adapter = new SaveExportAdapter();
		
		//<!== Save Picture section ==
		adapter.addUnit(new SaveExportAdapter.SmartAdapterCategory(this, "- Save Picture -"));		
		
		SmartAdapterItem temp = new SmartAdapterItem(this, "SD Card");
		temp.setImageResource(R.drawable.sin_ic_share_save);
		temp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				saveToSDCard();
			}
		});
		adapter.addUnit(temp);
		
		temp = new SmartAdapterItem(this, "Wallpaper");
		temp.setImageResource(R.drawable.sin_ic_share_wall);
		temp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setAsWallpaper();
			}
		});
		adapter.addUnit(temp);
		
		temp = new SmartAdapterItem(this, "Facebook");
		temp.setImageResource(R.drawable.fb_dialog_icon);
		temp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				uploadToFacebook();
			}
		});
		adapter.addUnit(temp);
		
		temp = new SmartAdapterItem(this, "Flickr");
		temp.setImageResource(R.drawable.flickr_dialog_icon);
		temp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				uploadToFlickr();
			}
		});
		// The Flickr item is built in every case but added to the list only when this helper check
		// returns true.
		if (ReflectionUtils.isApiMoreThan4()) {
		    adapter.addUnit(temp);
		}
		
		temp = new SmartAdapterItem(this, "Picasa");
		temp.setImageResource(R.drawable.picasa_dialog_icon);
		temp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				uploadToPicasa();
			}
		});
		adapter.addUnit(temp);
		//== Save Picture section ==>!
		
		//<!== Share Picture section ==
		adapter.addUnit(new SaveExportAdapter.SmartAdapterCategory(this, "- Share Picture Via -"));
		
		temp = new SmartAdapterItem(this, "Post To FB Wall");
		temp.setImageResource(R.drawable.fb_dialog_icon);
		temp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				postToFBWall();
			}
		});
		adapter.addUnit(temp);
		
		// The gallery item is added only when the intent did not turn showPublicGallery off.
		if(showPublicGallery){
			temp = new SmartAdapterItem(this, "Publish To Gallery");
			temp.setImageResource(R.drawable.sample_dialog_icon);
			temp.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					uploadToGallery();
				}
			});
			adapter.addUnit(temp);			
		}
		
		
		
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which implicit
		// starts need.
		Intent mainIntent = new Intent(Intent.ACTION_SEND, null);
	    mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    mainIntent.setDataAndType(null,"image/*");
	    
	    sharedApps = getPackageManager().queryIntentActivities(mainIntent,PackageManager.MATCH_DEFAULT_ONLY);
	    
		// A single Intent is shared by every share item; each click rewrites its stream, text
		// extras and target class before starting, so it always goes to the tapped target.
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);

		int sharedAppsCount = sharedApps.size();
		for(int i = 0; i < sharedAppsCount; i++) {
		    final ResolveInfo info = sharedApps.get(i);
		    
		    // Every package is recorded, listed or not, so install suggestions are skipped for any
		    // installed app that accepts image shares.
		    sharedAppsPackages.add(info.activityInfo.packageName);
		    
		    L.d(TAG + " - " + info.activityInfo.packageName);		    
		    
		    for(int j = 0; j < showingApps.length; j++){
		    	
		    	if(showingApps[j].equals(info.activityInfo.packageName)){
		    		 
		    		// Uses contains, not equals: a target whose package is a substring of this
		    		// app's own package is hidden; for example an own package "com.x.app.pro"
		    		// hides "com.x.app".
		    		if(!getPackageName().contains(showingApps[j])){
		    			
				    	temp = new SmartAdapterItem(this, (String) info.activityInfo.loadLabel(getPackageManager()));
					    temp.setImageDrawable(info.activityInfo.loadIcon(getPackageManager()));
					    temp.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
					            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + uri.getPath()));
					            sendIntent.putExtra("subject", subject); 
					            sendIntent.putExtra("body", body);
					            sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					            sendIntent.putExtra("sms_body", body); 
					            sendIntent.setType("image/png");
					            self.startActivity(sendIntent);
							}
					    });
					    adapter.addUnit(temp);
		    		}
		    	}
		    }
		    
		}
		
		int appsCount = currentApps.size();
		for(int i = 0; i < appsCount; i++) {
			final HashMap<Object,Object> map = currentApps.get(i);
			
			// map.get returns Object, but contains compares with equals, so a String package
			// matches the recorded names.
			if(sharedAppsPackages.contains(map.get("app_package")) ) continue;
			
			// The same substring rule as above keeps this app from suggesting itself.
			if (getPackageName().contains((String)map.get("app_package"))) continue;
			
			temp = new SmartAdapterItem(this, (String) map.get("app_name"));
			temp.setImageResource((Integer) map.get("app_icon"));
			temp.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					String packageName = (String) map.get("app_package");
					String message = (String) map.get("app_desc");
					// Referrer built from the intent's app type and uid: appType "free" and appUid
					// "7" give "from=free_7&to=andrawing&campaign=sin_share&action=1".
					String referrerURI = "from=" + appType + "_" + appUid + "&to=andrawing&campaign=sin_share&action=1";
					new TaldetorInstallAlert(self, packageName, null, message, referrerURI, appType, appUid).show();										
				}
			});
			adapter.addUnit(temp);
		}
		//== Share Picture section ==>!
		
		if(showContactIcon)
		{
			//<!== Set Picture As section ==
			adapter.addUnit(new SaveExportAdapter.SmartAdapterCategory(this, "- Set Picture As -"));
			
			// The contact-icon section is added only when showContactIcon is true.
			temp = new SmartAdapterItem(this, "Contact Icon");
			temp.setImageResource(R.drawable.sin_ic_share_contact_photo);
			temp.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					setAsContactIcon();
					
				}
			});
			adapter.addUnit(temp);
			//== Set Picture As section ==!>
		}
		
		adapter.setCacheEnabled(true); // don't recreate views on scroll
		listView.setAdapter(adapter);
	}
	
	////////////////////////////////////////////////////// Save Picture section ==
	
	/**
	 * Saves current image to SD card.
	 */
	public void saveToSDCard() {
		
		// Builds and shows the save dialog; the copy itself happens in doSaveToSDCard once the
		// user confirms.
		rootFolder = Environment.getExternalStorageDirectory().getPath();

		//Get the file extension ("" when the name has none).
		fileExtension = uri.getLastPathSegment().lastIndexOf(".") < 0 ? "" : ((uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf("."))));

		// Create the dialog box.
		saveToSDCardDialog = new AlertDialog.Builder(self).create();
		saveToSDCardDialog.setTitle(R.string.sin_share_save_to_sd_card_title);

		// Inflate the layout for the custom dialog box.
		dialogView = this.getLayoutInflater().inflate(R.layout.save_export_to_sd_card_layout, null);

		fileNameEditText = (EditText) dialogView.findViewById(R.id.save_export_filename);
		// The name field shows the last path segment without its extension, cut at the last dot:
		// "holiday.v2.png" gives ".png" and "holiday.v2", while "scan" gives "" and "scan".
		fileNameEditText.setText(uri.getLastPathSegment().substring(0, uri.getLastPathSegment().length() - fileExtension.length()));
		fileNameEditText.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				fileNameEditText.selectAll();
			}
		});

		packageNames = (Spinner) dialogView.findViewById(R.id.save_export_packagename);

		//Create the default destination folder if not exists
		File defFolder= new File(rootFolder, subFolderName);
		// Creates the default folder so it shows up in the listing and can be preselected; mkdir
		// just returns false when the folder already exists.
		defFolder.mkdir();


		File dir = new File(rootFolder);
		// Keeps only directories whose names do not start with a dot.
		FilenameFilter fnameFilter = new FilenameFilter(){
			public boolean accept (File dir, String filename){
				if (filename.substring(0, 1).equals("."))
					return false;
				File tempFile = new File (dir, filename);
				return tempFile.isDirectory();
			}
		};

		// File.list returns null when the root cannot be listed.
		fileNamesInDirectory = dir.list(fnameFilter);

		// Minimal adapter over fileNamesInDirectory. Observers are ignored, so the spinner does
		// not see later changes to the array, and every call builds a fresh TextView without
		// reusing convertView.
		SpinnerAdapter spAdapter = new SpinnerAdapter(){

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {}
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {}
			@Override
			public boolean isEmpty() { return false; }
			@Override
			public boolean hasStableIds() { return false;}
			@Override
			public int getViewTypeCount() { return 1;    }
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = new TextView(self);
				textView.setText(fileNamesInDirectory[position]);
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(18);
				return textView;
			}
			@Override
			public int getItemViewType(int position) { return 0;}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return fileNamesInDirectory[position];
			}
			@Override
			public int getCount() {
				return fileNamesInDirectory.length;
			}
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				TextView textView = new TextView(self);
				textView.setText(fileNamesInDirectory[position]);
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(18);
				textView.setPadding(20, 20, 0, 20);
				return textView;
			}};

			packageNames.setAdapter(spAdapter);

			// Preselects the default folder if it is listed; otherwise the spinner keeps its first
			// entry.
			for (int i = 0; i < fileNamesInDirectory.length; i++) {
				if (fileNamesInDirectory[i].equals(subFolderName)) {
					packageNames.setSelection(i);
					break;
				}
			}

			// Ok reads the name and the folder, closes the dialog, then checks whether the target
			// file already exists. The path gets a leading "/" in front of an already absolute
			// root, and File collapses the doubled slash.
			saveToSDCardDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					
					renamedFileName = fileNameEditText.getText().toString();
					final String selectedFolderName = (String)packageNames.getSelectedItem();

					File tempFile = new File("/"+rootFolder+"/"+selectedFolderName+"/"+fileNameEditText.getText()+fileExtension);

					saveToSDCardDialog.dismiss();

					if (tempFile.exists()) {

						// Confirms overwriting: Ok saves anyway, while cancel reopens the same
						// save dialog with the values the user entered.
						AlertDialog overrideDialog = new AlertDialog.Builder(self).create();
						overrideDialog.setMessage(self.getText(R.string.msg_text_alredy_exists));
						overrideDialog.setButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								
								doSaveToSDCard(selectedFolderName);
							}
						});
						overrideDialog.setButton2("cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								saveToSDCardDialog.show();
							}
						});
						overrideDialog.show();
					}
					else {
						doSaveToSDCard(selectedFolderName);
					}
				}
			});
			saveToSDCardDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					saveToSDCardDialog.dismiss();
				}
			});
			saveToSDCardDialog.setView(dialogView);
			// Display the dialog box.
			saveToSDCardDialog.show();
	}

	/**
	 * Needs renamedFileName set by the save dialog. The file at the URI path is streamed through
	 * FileUtils.writeSdCard as name plus extension in selectedFolder, and the saved path goes to
	 * MediaScannerNotifier. When storage is not mounted, a toast appears right away and no thread
	 * starts.
	 */
	public void doSaveToSDCard(final String selectedFolder) {
		//Checks if the SD Card is installed / available
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			L.d(TAG, "SD card installed performing save - ", uri.getPath());

			new Thread() {
				public void run() {
					file = new File(uri.getPath());

					try {
						InputStream is = new FileInputStream(file);
						File savedFile = FileUtils.writeSdCard(selectedFolder, renamedFileName + fileExtension, is);
						new MediaScannerNotifier(self, savedFile.getAbsolutePath(), "image/*");
						// The toast is posted to the UI thread because this code runs on the
						// worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Utils.showToastShort(self, "Saved in /sdcard/" + selectedFolder);
							}
						});
					} catch (FileNotFoundException e) {
						// A missing source file only prints a stack trace; the user gets no toast.
						e.printStackTrace();
					} 
				}
			}.start();
		} else {
			L.d(TAG, "No SD card available"); 
			Utils.showToastShort(self, R.string.sin_share_sdcard_notavailable);
		}
	}
	
	////////////////////////////////////////////////////// Save Picture section ==
	
	////////////////////////////////////////////////////// Set Picture As section ==
	
	/**
	 * Set as system wall paper.
	 */
	public void setAsWallpaper() {
		// The bitmap is decoded once, scaled within 640 by 640 and given the stored orientation;
		// if decoding throws, it stays null and the method ends without a message.
		if (bitmap == null) {
			try {
				bitmap =  PhotoUtils.getScaledBitmapFromRealPath(fileAbsolutePath, 640, 640, orientation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (bitmap != null) {
			// The spinner dialog is indeterminate and can be cancelled; the wallpaper is set on a
			// worker thread, and the dialog is dismissed on the UI thread when that finishes.
			progressDialog = ProgressDialog.show(this, "",  "Working...", true, true);
			
			new Thread(new Runnable() {
				public void run() {
					Utils.setAsWallPaper(self, bitmap);
					
					SaveExportActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}).start();
		}
	}
	////////////////////////////////////////////////////// Set Picture As section ==
	
	////////////////////////////////////////////////////// Facebook section ==
	
	public void uploadToFacebook() {
		// Hands the upload to an in-app activity named by class, without asking for a result, so
		// no toast follows its return. The token is added only when known, and the orientation
		// extra is always 1.
		if (NetUtils.isNetworkAvailable(self)) {
			Intent intent = new Intent();
			
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClassName(getPackageName(), "com.taldetor.facebook.upload.UploadToFacebookActivity");
			
			intent.putExtra("path", fileAbsolutePath);
			intent.putExtra("fbAppId", fbAppId);
			intent.putExtra("fbAppName", fbAppName);
			
			if (this.userFBToken != null) {
				intent.putExtra("fbToken", userFBToken);
			}
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			intent.putExtra(ORIENTATION_KEY, 1);
			
			startActivity(intent);
		} else {
			L.d(L.LOGTAG, "Network error occurred");

			runOnUiThread(new Runnable() {
				public void run() {
					Utils.showToastShort(SaveExportActivity.this,R.string.sin_share_network_error);
				}
			});
		}
	}
	
	////////////////////////////////////////////////////// Facebook section ==
	
	////////////////////////////////////////////////////// Flickr section ==
	
	public void uploadToFlickr() {
		// The Flickr key and secret go on under the same extra names. Success comes back as
		// RESULT_FIRST_USER; RESULT_OK and cancel produce no message for this request.
		if (NetUtils.isNetworkAvailable(self)) {
			Intent intent = new Intent();
			
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClassName(getPackageName(), "com.taldetor.android.flickr.webview.FlickrOAuth");
			
			intent.putExtra("fUploadedImgUrl", fileAbsolutePath);
			intent.putExtra(FLICKR_APP_KEY, fApiKey);
			intent.putExtra(FLICKR_APP_SECRET_KEY, fApiSecret);
			intent.putExtra("method", "uploadPhoto");
			
			startActivityForResult(intent, REQUEST_UPLOAD_TO_FLICKR);
		} else {
			L.d(L.LOGTAG, "Network error occurred");
			
			runOnUiThread(new Runnable() {
				public void run() {
					Utils.showToastShort(SaveExportActivity.this,R.string.sin_share_network_error);
				}
			});
		}
	}
	
	////////////////////////////////////////////////////// Flickr section ==
	
	///////////////////////////////////////////////////////////Picasa///section===Start
	public void uploadToPicasa(){
		// Returns early with a network toast when offline; otherwise the outcome toast comes from
		// onActivityResult.
		if (!NetUtils.isNetworkAvailable(self)) {
			L.d(L.LOGTAG, "Network error occurred");
			
			runOnUiThread(new Runnable() {
				public void run() {
					Utils.showToastShort(SaveExportActivity.this,R.string.sin_share_network_error);
				}
			});
			return;
		}
		
		final Intent uploadToPicasaIntent = new Intent();
		uploadToPicasaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		uploadToPicasaIntent.setClassName(self.getPackageName(), "com.taldetor.android.picasa.PicasaAuthAndAlbumsActivity");
		uploadToPicasaIntent.putExtra("uploadedImgPath", fileAbsolutePath);
		uploadToPicasaIntent.putExtra("method", "post");
		
		startActivityForResult(uploadToPicasaIntent, REQUEST_UPLOAD_TO_PICASA);
		
	}
	///////////////////////////////////////////////////////////Picasa///section===END
	
	////////////////////////////////////////////////////// FB Wall Post section ==
	
	public void postToFBWall() {
		// Works like uploadToFacebook but asks for a result, which onActivityResult turns into a
		// toast, and it sends the gallery name as appName.
		if (NetUtils.isNetworkAvailable(self)) {
			Intent intent = new Intent();
			
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClassName(getPackageName(), "com.taldetor.facebook.WallPostActivity");
			
			intent.putExtra("path", fileAbsolutePath);
			intent.putExtra("fbAppId", fbAppId);
			
			intent.putExtra("appName", appGalleryName);
			
			if (this.userFBToken != null) {
				intent.putExtra("fbToken", userFBToken);
			}
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra(ORIENTATION_KEY, 1);
			
			startActivityForResult(intent, REQUEST_POST_TO_FB_WALL);
		} else {
			L.d(L.LOGTAG, "Network error occurred");
			
			runOnUiThread(new Runnable() {
				public void run() {
					Utils.showToastShort(SaveExportActivity.this,R.string.sin_share_network_error);
				}
			});
		}	
	}	
	////////////////////////////////////////////////////// FB Wall Post section ==
	
	////////////////////////////////////////////////////// Add to gallery section ==
	
	public void setAsContactIcon() {
		// Needs a separate helper package to be installed; if it is missing, an install alert
		// offers it with a referrer built like the one in onCreate.
		String packageName = "com.taldetor.android.ui"; 
		String message = "This feature using Taldetor Plugin, Please install Taldetor plugin from the Market.";
		String referrerURI = "from=" + appType + "_" + appUid + "&to=sinlib&campaign=sin_share&action=1";
		
		if (Utils.isAppInstalled(self, packageName)) {
			try {
				Intent intent = new Intent();
				
				intent.setAction("com.taldetor.android.ui.contact.SET_AS_CONTACT_PHOTO_ACTION");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClassName("com.taldetor.android.ui", "com.taldetor.android.ui.contact.SetAsContactActivity");
				intent.setData(Uri.parse("file://" + this.uri.getPath()));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				intent.putExtra(SUBJECT_KEY, this.subject);
				intent.putExtra(BODY_KEY, this.body);
				
				intent.putExtra(ORIENTATION_KEY, this.orientation);
				
				L.d(TAG, "Starting intent set as contact photo");
				
				this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new TaldetorInstallAlert(this, packageName, null, message, referrerURI, appType, appUid).show();
		}
	}
	
	/**
	 * Uploads only for a nonzero user id whose social provider equals the given literal. The
	 * Facebook profile URL and name are sent only when a token is present; otherwise both are "".
	 */
	public void uploadToGallery() {
		if(this.appUserId != 0 && "taldetor".equals(this.userSocialProvider)) {
			if (this.userFBToken != null) {
				addToGallery(userFBProfileUrl, userFBName);
			} else {
				addToGallery("","");
			}
		} else {
			Utils.showToastShort(this, "You need to have Taldetor account for this feature.");
		}
	}
	
	/**
	 * Needs mounted storage and reads the image from the URI path. The user id fills both of the
	 * first two arguments and fbName fills several others; the boolean result decides between the
	 * success toast and the failure toast.
	 */
	public void addToGallery(final String fbProfileUrl, final String fbName) {
		// The upload goes over the network, so it runs on a worker thread; the toasts are posted back.
		new Thread() {
			public void run() {
				try {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {				
						FileInputStream file = new FileInputStream(uri.getPath());
				
						boolean success = new GiftController().addGift(appUserId,
								appUserId,
								fbName,
								fbName,
								fbProfileUrl, 
								fbName,
								appGalleryName,
								"",
								file,true);
				
						if (success) {
							L.d(L.LOGTAG, "upload to gallery success.");
					
							runOnUiThread(new Runnable() {
								public void run() {
									Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_upload_into_gallery_success);
								}
							});
						} else {
							L.d(L.LOGTAG, "upload to gallery failed.");
					
							runOnUiThread(new Runnable() {
								public void run() {
									Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_upload_into_gallery_failed);
								}
							});
						}
					} else {
						L.d(L.LOGTAG, "No SDcard installed.");
				
						runOnUiThread(new Runnable() {
							public void run() {
								Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_sdcard_notavailable);
							}
						});
					}
				} catch (Exception e) {
					// Any exception, including a missing file, only prints a stack trace and shows
					// no toast.
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	////////////////////////////////////////////////////// Add to gallery section ==
	
	private void sendSMS(){
		   sendSMSDialog = new AlertDialog.Builder(self).create();
		   sendSMSDialog.setTitle(R.string.sin_share_send_sms_title);

		   dialogView = this.getLayoutInflater().inflate(R.layout.save_export_phone_number_layout, null);
		   phoneNumberEditText = (EditText) dialogView.findViewById(R.id.save_export_phone_number); 
		   
		   sendSMSDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					if(NetUtils.isNetworkAvailable(self)){
						String folderName = "SMS";
						String serverUrl = "http://upload.example/android/fbWallPost/";
						String shortUrlRequsetUrl = "http://short.example/my_api.php?format=json&action=shorturl";
						String params = "=1&appName=" +folderName;
						
						try{
							String phoneNumber = phoneNumberEditText.getText().toString();
							
							if(isPhoneNumberValid(phoneNumber)&& !"".equals(phoneNumber))
							{
								FileInputStream iStream = new FileInputStream(fileAbsolutePath);
								String response = NetUtils.doUpload(iStream,serverUrl + "uploadImage.php", params, ".jpg");
								Log.i(TAG, "sendSMS : Upload to upload.example server Response : "+ response);
								if (response != null){
									JSONObject json = new JSONObject (response);
									boolean success = json.getString("status").equals("ok");
									if(success)
									{
										String imageUrl = serverUrl + "uploaded/" +folderName + "/" +json.getString("imageUrl");
										System.out.println("image url : "+ imageUrl);

										JSONObject shortUrlJson = NetUtils.getToJson(shortUrlRequsetUrl +"&url="+imageUrl);
										
										if(shortUrlJson.has("statusCode") && ("200".equals(shortUrlJson.get("statusCode").toString())))
										{
											String shortUrl = shortUrlJson.has("shorturl")?shortUrlJson.getString("shorturl"):"";
											SmsManager sm = SmsManager.getDefault();
											sm.sendTextMessage(phoneNumber, null,
													"<a href='"+ shortUrl + "'>Hey I did something awesome open url and see!</a>",
													null, null);
											sendSMSDialog.dismiss();
											System.out.println("SMS sent !!!!!");
										}
									}								
									else{
										sendSMSDialog.dismiss();
										Utils.showToastShort(self,"Invalid phone number");
									}
								}else{
									L.d(L.LOGTAG, "Problem with uploading image on server : folder = "+ folderName);										
									runOnUiThread(new Runnable() {
										public void run() {
											Utils.showToastShort(SaveExportActivity.this, "Problem with uploading image on server");
										}
									});
								}
								
							}						
						}catch(Exception e){
							e.printStackTrace();	
						}						
					}else{
						runOnUiThread(new Runnable() {
							public void run() {
								Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_network_error);
							}
						});
					}
				}
			});
			sendSMSDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					sendSMSDialog.dismiss();
				}
			});
			sendSMSDialog.setView(dialogView);
			// Display the dialog box.
			sendSMSDialog.show();		
	   
	}
	
    /**
     * matches() needs the whole string to fit: one optional leading + or -, then any number of
     * digits. "+4412" and "+" pass, "12-34" fails, and the empty string passes because zero digits
     * are allowed.
     */
    public static boolean isPhoneNumberValid(String phoneNumber)
    {
        boolean isValid = false;
        
        String expression = "^[-+]?[0-9]*";
        CharSequence inputStr = phoneNumber;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }
	
	/**
	 * Three separate checks on resultCode pick the handling. runOnUiThread runs its Runnable at
	 * once here, because this callback already runs on the UI thread.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			
			switch(requestCode) {
			case REQUEST_UPLOAD_TO_FLICKR:
				break;
			case REQUEST_POST_TO_FB_WALL:
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showToastShort(SaveExportActivity.this, "Success.");
					}
				});
				break;
			// Expects userName and userProfileUrl extras and, when online, passes them to
			// addToGallery.
			case REQUEST_GET_FB_USER_INFO:
				if (NetUtils.isNetworkAvailable(self)) {
					String name = extras.getString("userName");
					String profileUrl = extras.getString("userProfileUrl");
					
					addToGallery(profileUrl, name);
				} else {
					L.d(L.LOGTAG, "Network error occurred");
					
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.showToastShort(SaveExportActivity.this,R.string.sin_share_network_error);
						}
					});
				}
				break;
			// This is the last case, so leaving out break has no effect.
			case REQUEST_UPLOAD_TO_PICASA:
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_upload_to_picasa_success);
					}
				});
				
			}
		}
		
		if (resultCode == RESULT_CANCELED) {
			switch(requestCode) {
			case REQUEST_UPLOAD_TO_FLICKR:
				break;
			case REQUEST_POST_TO_FB_WALL:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String errorMessage=null;
						if (data != null && data.getExtras()!=null) {
							errorMessage=data.getExtras().getString("errorMessage");
						}
						// An error message containing "limit reached" gets its own toast; any
						// other failure, including one with no data, gets the generic wall-post
						// failure toast.
						if (errorMessage != null && errorMessage.contains("limit reached")) {
							Utils.showToastShort(SaveExportActivity.this, "You have reached your wall post limit.");
							return;
						}
					
						Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_post_to_fb_wall_failed);
					}
				});
				
				break;
			case REQUEST_UPLOAD_TO_PICASA:
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_upload_to_picasa_failed);
					}
				});
				break;
				
			}
		}
		
		// Flickr reports success with RESULT_FIRST_USER, so only this code shows the Flickr
		// success toast.
		if (resultCode == RESULT_FIRST_USER) {
			switch(requestCode) {
			case REQUEST_UPLOAD_TO_FLICKR:
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showToastShort(SaveExportActivity.this, R.string.sin_share_upload_to_flickr_success);
					}
				});
				
				break;
			}
		}
	}
}
