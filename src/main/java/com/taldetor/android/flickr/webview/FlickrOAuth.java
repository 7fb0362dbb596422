/*
 * Activity that, depending on the "method" extra, either uploads a local image file to Flickr or
 * lists the user's photos in a grid for the user to pick from. Both paths read a token from the
 * private "flickrOAuth" preferences on a background thread and check it with AuthInterface. When
 * the check fails, getNewToken gets a frob and opens WebAuthentication, and onActivityResult
 * exchanges the frob for a token, saves the token and the user id, and reruns the same method. The
 * caller sees RESULT_FIRST_USER after an upload, RESULT_CANCELED when an upload fails, or
 * RESULT_OK with a "path" extra holding the chosen photo's large URL.
 */
package com.taldetor.android.flickr.webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.photos.Photo;
import com.aetrion.flickr.photos.PhotoList;
import com.aetrion.flickr.photos.PhotosInterface;
import com.aetrion.flickr.photosets.Photoset;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;
import com.taldetor.android.util.NetUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

public class FlickrOAuth extends ImageActivity {
	public static final String TAG = "FlickrOAuth - ";
	public static Button mBackButton;
	private TextView mText;
	private ImageView mImage;
	/**
	 * Set by getNewToken and read back in onActivityResult to request the token, so both must run
	 * on the same instance.
	 */
	private String frob = null;
	private AuthInterface ai = null;
	public FlickrImageAdapter adapter = null;
	public GridView gridview = null;
	/**
	 * Passed to startActivityForResult. onActivityResult does not compare requestCode against it.
	 */
	private static int ACTIVITY_AUTH = 0;
	private static final String PREFERENCES = "flickrOAuth";
	ProgressDialog progressDialog = null;
	private static Flickr flickr;
	/**
	 * These are static, so values from onCreate stay set for the whole process and are read by the
	 * worker threads started below.
	 */
	private static String flickrApiKey  = "";
	private static String flickrApiSecret= "";
	private static String flickrUploadedImgUrl = "";
	private static String method = "";
	public Context context;
	
	/** Called when the activity is first created. */
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
				
		Intent intent = getIntent();
		// A missing fApiKey, fApiSecret or method extra throws and aborts creation. A missing
		// fUploadedImgUrl is only logged, and the earlier static value is kept.
		if(intent.hasExtra("fApiKey")) {				
			flickrApiKey = intent.getStringExtra("fApiKey");
			Log.i(TAG, "onCreate() - flickrApiKey: " + flickrApiKey);
		} else {
			throw new IllegalStateException();
		}
		
		if(intent.hasExtra("fApiSecret")) {				
			flickrApiSecret = intent.getStringExtra("fApiSecret");
			Log.i(TAG, "onCreate() - flickrApiSecret received");
		} else {
			throw new IllegalStateException();
		}
		
		if(intent.hasExtra("fUploadedImgUrl")) {				
			flickrUploadedImgUrl = intent.getStringExtra("fUploadedImgUrl");
			Log.i(TAG, "onCreate() - flickrUploadedImgUrl: " + flickrUploadedImgUrl);
		} else {
			try {
				throw new IllegalStateException();
			} catch(Exception ex) {
				ex.printStackTrace();
			}	
		}
		if(intent.hasExtra("method")) {
			method = intent.getStringExtra("method");
			Log.i(TAG, "onCreate() - method: " + method);
		} else {
			throw new IllegalStateException();
		}
				
		setContentView(R.layout.flickr_main_layout);
		// Must be assigned before upload or getPhotos, which pass it to ProgressDialog.show.
		context= this;
		gridview = (GridView) findViewById(R.id.gridview);
		
		mText = (TextView) findViewById(R.id.friend_name);
		mImage = (ImageView) findViewById(R.id.friend_image);
		mBackButton = (Button) findViewById(R.id.backButton);
		
		try {
			// Any other method value starts nothing and leaves the screen blank.
			if (method.equals("uploadPhoto")) {
				upload();				
			} else if (method.equals("getPhotos")) {
				getPhotos();
			}
		} catch (FlickrException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	public void upload(){	
			
		// The dialog is indeterminate and cancelable. The upload thread does not dismiss it, and
		// the activity closes by finishing.
		progressDialog = ProgressDialog.show(context , "","Uploading, please wait...", true, true);
			
		new Thread() {
			@Override
			public void run() {
				try { 
					SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);   
					// A missing token reads as "-1". A FlickrException from checkToken on any
					// token leads to getNewToken.
					String token = sp.getString("token", "-1");
					Log.d(TAG, "token from preferences loaded");
										
					Uploader uploader = new Uploader(flickrApiKey, flickrApiSecret);
					
					RequestContext requestContext = RequestContext.getRequestContext();
					
					// Stored in the field because getNewToken and onActivityResult use this same
					// AuthInterface for the frob and token calls.
					ai = new AuthInterface(flickrApiKey, flickrApiSecret, new REST());
					
					Auth auth = null;
					try{
						auth = ai.checkToken(token);
					}
					catch(FlickrException flickrException){//will happen if login failed
						// getNewToken runs on this worker thread and only opens the auth page. The
						// upload restarts from onActivityResult, so no result is set on this path.
						getNewToken("uploadPhoto");
						return;
					}
					
					// The checked auth must be set on the request context before uploader.upload
					// runs.
					requestContext.setAuth(auth);
					UploadMetaData umd = new UploadMetaData();
					
					umd.setTitle("");
					try (FileInputStream is  = new FileInputStream(new File(flickrUploadedImgUrl));
							BufferedInputStream in = new BufferedInputStream(is)) {
						Log.d(TAG, "Uploading file ... ");
						String photoId =uploader.upload(in, umd);
						Log.d(TAG, "Finished uploading : photoId = " + photoId);
					}
					// RESULT_FIRST_USER signals a finished upload; the streams are closed whether or
					// not the upload throws.
					FlickrOAuth.this.setResult(RESULT_FIRST_USER);
					finish();
							
				}catch(Exception ex) {
					ex.printStackTrace();
					// A failed upload ends the screen with RESULT_CANCELED, so the caller does not
					// wait on it.
					FlickrOAuth.this.setResult(RESULT_CANCELED);
					finish();
				}
			}
		}.start();
		
	}
	
	public void getPhotos() throws FlickrException, IOException, SAXException{
			
		progressDialog = ProgressDialog.show(context , "","Loading Photos, please wait...", true, true);
		new Thread() {
			@Override
			public void run() {
				try {
					SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);   
				  String token = sp.getString("token", "-1");
				  Log.d(TAG, "token from preferences loaded");
					flickr = new Flickr(flickrApiKey, flickrApiSecret, new REST()); 	
					
					RequestContext requestContext = RequestContext.getRequestContext();  	      
	        ai = new AuthInterface(flickrApiKey, flickrApiSecret, new REST());
	        Auth auth;
	        try{
	        	auth = ai.checkToken(token);
	        }
	        catch(FlickrException flickrException){//will happen if login failed
						// The dialog is dismissed on the UI thread before the auth page opens. The
						// isFinishing check avoids touching a closing window.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
									progressDialog.dismiss();
							}
	        	});
						getNewToken("getPhotos");
	          return;
			 }
	        requestContext.setAuth(auth);
	        
					PhotosetsInterface pi = flickr.getPhotosetsInterface();
					PhotosInterface photoInt = flickr.getPhotosInterface();
					Map<String,Collection<?>> allPhotos = new HashMap<String,Collection<?>>();
					int photosCount = 0;
					// The user id is saved by onActivityResult under "nsid", and reads as "-1" if
					// no login has finished yet.
					String userId = sp.getString("nsid", "-1");// flickr user's id
					System.out.println("--- user id----- = " + userId);
					for(Object setObj : pi.getList(userId).getPhotosets()){
						Photoset set = (Photoset)setObj;
						// Only the first page of up to 500 photos per set is fetched, but the
						// set's full count is added. A set of 700 photos adds 500 items and 700 to
						// photosCount, so the adapter's cache is at least as large as its item
						// list.
						PhotoList photos = pi.getPhotos(set.getId(), 500, 1);
						allPhotos.put(set.getId(),photos);
						photosCount += set.getPhotoCount();
					}
					int notInSetPage = 1;
					Collection<Photo> notInASet = new ArrayList<Photo>();
					// Pages of 50 are read until a short page. With 120 loose photos the pages
					// return 50, 50 and 20, which gives 120. With exactly 100, a third, empty page
					// ends the loop.
					while(true) {
						Collection<Photo> nis = photoInt.getNotInSet(50, notInSetPage);
						notInASet.addAll(nis);
						if(nis.size() < 50) {
							break;
						}
						notInSetPage++;
					}
					// Sets and loose photos share one HashMap, so the grid shows groups in hash
					// iteration order, not in Flickr's order.
					allPhotos.put("NotInASet", notInASet);
					photosCount += notInASet.size();
					
					//at this point we have all the photos from flickr
					Iterator<String> allIter = allPhotos.keySet().iterator();
					System.out.println("finnaly all photos count = " + photosCount);
					// photosCount sizes the adapter's view cache, and this activity is the
					// callback that moves downloaded thumbnails onto the UI thread.
					adapter = new FlickrImageAdapter(FlickrOAuth.this.context, FlickrOAuth.this, photosCount);
					while(allIter.hasNext()){
						String setTitle = allIter.next();
						Iterator<?> setIterator = allPhotos.get(setTitle).iterator();
						while(setIterator.hasNext()){	
							Photo p = (Photo)setIterator.next();					
							FlickrImage fImage = new FlickrImage();
							fImage.setId(p.getId());
							fImage.setTitle(p.getTitle());
							fImage.setLargeUrl(p.getLargeUrl());
							fImage.setSmallUrl(p.getSmallUrl());
							fImage.setThumbUrl(p.getThumbnailUrl());
							adapter.addItem(fImage);			
						}
					}
					// The first photo's small image is downloaded here, off the UI thread.
					final Drawable dwbl = adapter.getCount() > 0 ? NetUtils.downloadImage(adapter.imagesArray.get(0).getSmallUrl(),false, null, null) : null;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run(){
							// Runs on the UI thread, because the views below may only be touched
							// there.
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							if(adapter.getCount() > 0){
								// An empty real name falls back to the username.
								String userName = auth.getUser().getRealName();
								if(userName.equals("")) {
									userName = auth.getUser().getUsername();
								}
								mText.setText(userName);
								mImage.setVisibility(View.VISIBLE);
								mImage.setImageDrawable(dwbl);
								mBackButton.setVisibility(View.VISIBLE);
								mBackButton.setOnClickListener(new View.OnClickListener(){
				
									@Override
									public void onClick(View v) {
										finish();
									}
									
								});
								 	
								// The adapter is attached only after all items were added on the
								// worker thread.
								gridview.setAdapter(adapter);
								
								gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									public void onItemClick(AdapterView<?> parent, View v, int position ,long id)
									{
										Intent intent = new Intent();
									
										// The clicked position indexes imagesArray directly,
										// because getView used the same positions.
										intent.putExtra("path", adapter.imagesArray.get(position).getLargeUrl());
										System.out.println("large image url ----" + adapter.imagesArray.get(position).getLargeUrl());
										FlickrOAuth.this.setResult(RESULT_OK,intent);
										finish();

									}
								});								
							}else{
									mText.setText("Your Photosets is empty.");
							}
							
						}
					});						
					
				} catch (Exception e) {
					// Any failure while listing shows the error text and leaves the activity open.
					e.printStackTrace();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							mText.setText(R.string.msg_error_downloading);
						}
					});
					return;
				}				
			}
		}.start();
	}
	
	/**
	 * Asks for WRITE permission. method travels through WebAuthentication and comes back in its
	 * result intent, so onActivityResult knows which operation to resume. Errors are only printed,
	 * and no auth page opens.
	 */
	public void getNewToken(String method) {
		try {
			Log.d(TAG, "Retrieving new token");
			frob = ai.getFrob();
			URL url = ai.buildAuthenticationUrl(Permission.WRITE, frob);
			Log.d(TAG, "Auth URL = " + url.toString());
			Intent i = new Intent(FlickrOAuth.this, WebAuthentication.class);
			i.putExtra("query", url.toString()); 
			i.putExtra("method", method);
			startActivityForResult(i, ACTIVITY_AUTH);
		} catch(Exception ex) {
			ex.printStackTrace(); 
		}
	}
	
	@Override  
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
      // Only RESULT_OK is acted on. Any exception, for example from the token exchange, is printed
      // and ends this screen.
      super.onActivityResult( requestCode, resultCode, intent);
      try {
				if (resultCode == RESULT_OK) {					
					Auth auth = ai.getToken(frob);
					SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);   
					SharedPreferences.Editor editor = sp.edit(); 
					// Saving the token lets the next check pass without the auth page. The id is
					// what getPhotos uses to list photosets.
					editor.putString("token", auth.getToken());
					editor.putString("nsid", auth.getUser().getId());
					editor.commit();					
					String method = intent.getExtras().getString("method");
					if (method.equals("uploadPhoto")) {
						upload();						
					} else if (method.equals("getPhotos")) {
						try {
							getPhotos();
						} catch (FlickrException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						}
					}	
				}
  
		} catch (Exception ex) {   
	      ex.printStackTrace();
	      finish();
		}
  }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen, and the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG , "Finishing FlickrOAuth");
			finish();
		}		
		return super.onKeyDown(keyCode, event);
	}
}
