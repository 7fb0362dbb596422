/*
 * Runs the start screen of a photo-frame app, where the user picks a picture from the gallery, the
 * camera, Facebook or Flickr, and then opens SelectFrameActivity with it. Each pick is launched
 * with startActivityForResult and handled in onActivityResult by its request code. The result
 * becomes a local file path, often on a worker thread, which startMainActivityFor stores in
 * PhotoContext before starting the editor. Each launch also raises a visit count kept in
 * SharedPreferences, and that count decides which one-off prompts appear: a like page, a comment
 * dialog, a random-friends dialog or a Facebook login prompt. tmpFile is shared between
 * getImageFromCamera, onSaveInstanceState and the camera result, so the camera's output file can
 * still be found after the screen is recreated.
 */
package com.taldetor.android.photo.kidsframes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.flickr.webview.FlickrOAuth;
import com.taldetor.android.photo.SelectFrameActivity;
import com.taldetor.android.photo.dialog.FacebookLoginDialogActivity;
import com.taldetor.android.photo.dialog.FacebookRandomFriendsDialogActivity;
import com.taldetor.android.photo.dialog.SocialDialogActivity;
import com.taldetor.android.promo.PromoManager;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.FacebookGetRandomFriends;
import com.taldetor.facebook.FacebookMainScreenActivity;
import com.taldetor.facebook.FacebookSessionListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells results apart only by
	 * these values, so each must stay distinct.
	 */
	private static final int REQUEST_GET_PICK_FROM_ALBUM = 1;
	private static final int REQUEST_GET_PICK_FROM_CAMERA = 2;
	private static final int REQUEST_GET_PICTURE_FROM_FACEBOOK = 3;
	private static final int REQUEST_GET_PICTURE_FROM_FLICKR = 4;
	private static final int REQUEST_LOGIN_FB = 5;
	private static final int REQUEST_OPEN_EXIT_DIALOG = 8;
	private static final int REQUEST_GET_SOCIAL_TYPE = 9;
	
	/**
	 * Visit thresholds, compared with visitsCount after it has been incremented for the current
	 * launch.
	 */
	private static final int SHOW_LIKE_PAGE_TIME = 4;
	private static final int SHOW_LOGIN_DIALOG_EVERY_TIME = 3;
	private static final int SHOW_COMMENT_DIALOG_TIME = 8;
	private static final int SHOW_LIKE_BUTTON_TIME = 13;

	private static final int DIALOG_ERROR_NETWORK = 1;
	
	/**
	 * Destination of the current camera capture; set before the camera starts and read when its
	 * result arrives.
	 */
	private File tmpFile = null;
	/**
	 * Shared by the gallery pick and the album and camera results; onActivityResult dismisses
	 * whatever instance is showing when a result arrives.
	 */
	private ProgressDialog progressDialog = null;
    /**
     * Visit number of this launch: the stored count plus one, so the first launch gives 1.
     */
    private int visitsCount = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's file outlives this screen if the system closes it while the camera is open.
		if (savedInstanceState != null) {
			tmpFile = (File) savedInstanceState.getSerializable("tmpFile");
		}
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.first);
				
		// The gallery and web buttons are used without a null check, so the layout must contain
		// them; the camera button may be missing and is checked.
		Button getImage = (Button)findViewById(R.id.getImageButtonId);
        getImage.setOnClickListener(this);
        
        Button getFromCamera = (Button)findViewById(R.id.getFromCameraButtonId);
        if(getFromCamera != null){
        	getFromCamera.setOnClickListener(this);        	
        }
        
        Button getFromFacebook = (Button)findViewById(R.id.getFromWebButtonId);
        getFromFacebook.setOnClickListener(this);

        // The stored count is read, raised and written back before the prompts are chosen, so the
        // thresholds see this launch's number.
        visitsCount = getVisitsCount();
        visitsCount++;
        storeVisitsCount(visitsCount);
        
        getDialogsRelatedWithVisitsCount();
 
        // Loads promo data at startup; openPromoDialog later checks PromoManager.isJSONValid
        // before it uses the promo screen.
        PromoManager.getContext().getPromoApps(this,  
        											getString(R.string.app_type)
													, getString(R.string.configVersion)
													, getString(R.string.app_name_short));
       
	}

	/**
	 * Chooses the prompts for this visit. On visit 4 only the like page opens. On visit 8 only the
	 * comment dialog shows. On visit 13 the like page opens and the random-friends lookup also
	 * starts, because 13 is not 8. Every other visit goes straight to the lookup.
	 */
	private void getDialogsRelatedWithVisitsCount() {
		if (visitsCount == SHOW_LIKE_PAGE_TIME) {
			openLikePage("http://frames.example/android/photo/frames_cams/fblike_button.html");
		} else {
			if (visitsCount == SHOW_LIKE_BUTTON_TIME) {
	        	openLikePage("http://frames.example/android/photo/frames_cams/fblike_button.html");
	    	}
			if (visitsCount == SHOW_COMMENT_DIALOG_TIME) {
				SinContext.trackPageView("dialog_comment_app");
	    		DialogUtils.showCommentThisAppDialog(self, handler);
			} else {
				// The Facebook lookup runs on its own thread, so onCreate returns without waiting
				// on the network.
				Thread thread = new Thread() {
					public void run() {
						getFacebookRandomFriends();
					}
				};
				thread.start();
			}
		}		
	}
	
	/**
	 * Without a network connection it does nothing. Otherwise the listener is registered before
	 * getRandomFriends is called, and the session state then picks between the friends dialog and
	 * the login prompt.
	 */
	private void getFacebookRandomFriends() {
		// Check for network connection
		// Get random friends from FB
		if(NetUtils.isNetworkAvailable(self)){
			String fbApp = getString(R.string.facebook_app_id);
			final FacebookGetRandomFriends randomFriends = new FacebookGetRandomFriends(this, fbApp);

			randomFriends.setFacebookSessionListener(new FacebookSessionListener() {
				@Override
				public void onSessionValid() {
					JSONObject response = randomFriends.getRandomFriendsResponse();
					
					try {
						int friendsCount = response.getInt("friendsCount");
						// show dialog with friends if there are at least 5 friends.
						if (friendsCount >= 5) {			
							JSONArray friendsArray = response.getJSONArray("randomFriends");

							// Three parallel arrays, filled by the same index, so entry i of each
							// describes the same friend once they reach the dialog.
							String [] friendIds = new String[friendsArray.length()];
							String [] friendNames = new String[friendsArray.length()];
							String [] friendPictures = new String[friendsArray.length()];
							
							for (int i = 0; i < friendsArray.length(); i++) {
								friendIds[i] = friendsArray.getJSONObject(i).getString("friendId");
								friendNames[i] = friendsArray.getJSONObject(i).getString("friendName");
								friendPictures[i] = friendsArray.getJSONObject(i).getString("friendPicture");
								L.d("andrawing", "id : " + friendIds[i] + " name : " + friendNames[i] + " friendPicture : " + friendPictures[i]);
							}
							
							// The callback can arrive after the user has left the screen; a
							// finishing activity starts no dialog.
							if (FirstActivity.this.isFinishing() == false) {
								SinContext.trackPageView("dialog_random_friends");
								
								Intent intent = new Intent(FirstActivity.this, FacebookRandomFriendsDialogActivity.class);
								intent.putExtra("friendIds", friendIds);
								intent.putExtra("friendNames", friendNames);
								intent.putExtra("friendPictures", friendPictures);
								FirstActivity.this.startActivity(intent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onSessionInvalid() {
					L.d("BaseActivity - ", "FacebookGetRandomFriends : user is logouted.");
					// show dialog for login to facebook
					// on every 3 time
					if (visitsCount % SHOW_LOGIN_DIALOG_EVERY_TIME == 0) {
						final Timer timer = new Timer();
						// Delayed 3000 ms and started from the Timer's thread; a successful login
						// comes back as REQUEST_LOGIN_FB and opens the Facebook picker.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								SinContext.trackPageView("dialog_login_fb");
								
								Intent intent = new Intent(FirstActivity.this, FacebookLoginDialogActivity.class);
								FirstActivity.this.startActivityForResult(intent, REQUEST_LOGIN_FB);
								// The task runs once, so the Timer's thread is ended with it.
								timer.cancel();
							}
						}, 3000);
					}
				}
			});
			randomFriends.getRandomFriends();
		}
	}

	/**
	 * Logs the page view and hands the URL to whatever app handles ACTION_VIEW for it.
	 */
	private void openLikePage(String urlString) {
		SinContext.trackPageView("dialog_like_app");
		
		Intent intentLike = new Intent(Intent.ACTION_VIEW);
		intentLike.setData(Uri.parse(urlString));
		startActivity(intentLike);
	}
	
	@Override
	public void onClick(View v) {
		// The three ids are distinct, so at most one branch runs per click.
		if (v.getId() == R.id.getImageButtonId) {
			openImagesFromGallery();
			SinContext.trackEvent("clicks", "image_from_gallery", "clicked");
		}
		if (v.getId() == R.id.getFromCameraButtonId) {
			getImageFromCamera();
			SinContext.trackEvent("clicks", "image_from_camera", "clicked");
		}
		if (v.getId() == R.id.getFromWebButtonId) {
			// The web button does not open a service directly; SocialDialogActivity returns a
			// "socialType" that onActivityResult maps to Facebook or Flickr.
			Intent intent = new Intent(this, SocialDialogActivity.class);
    		startActivityForResult(intent, REQUEST_GET_SOCIAL_TYPE);
		}
		
	}
	
	private void openImagesFromGallery() {
        // The dialog is cancelable and stays up while the chooser is open; the next
        // onActivityResult dismisses it, whether or not a picture was picked.
        progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(
                intent, "Select Picture"), REQUEST_GET_PICK_FROM_ALBUM);
	}
	
	private void getImageFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        // The target directory is created before the camera is asked to write into it.
        PhotoUtils.createCustomDir(getResources().getString(R.string.resent_dir), this);
        // The file name is the decimal digits of System.currentTimeMillis() with no extension,
        // placed under image_dir/resent_dir on external storage.
        tmpFile = new File(Environment.getExternalStorageDirectory() + "/"
                + getResources().getString(R.string.image_dir) + "/"
                        + getResources().getString(R.string.resent_dir), ""
                + String.valueOf(System.currentTimeMillis())
                        );
        // EXTRA_OUTPUT makes the camera write to tmpFile, which getRealPathFromCameraPic later
        // receives with the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
        startActivityForResult(intent, REQUEST_GET_PICK_FROM_CAMERA);	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putSerializable("tmpFile", tmpFile);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		// Builds the only dialog handled here, a plain message with no title; the title feature is
		// requested before the dialog is first shown.
		case DIALOG_ERROR_NETWORK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_error_downloading);

			dialog = builder.create();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toReturn = false;
		// Back is consumed and returns true, so the default back handling, which would finish the
		// screen, never runs here.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			openPromoDialog();
			toReturn = true;
		}
		else {
			toReturn = super.onKeyDown(keyCode, event);
		}
		return toReturn;
	}
	
	private void openPromoDialog() {
		// With valid promo data the promo screen opens, and an OK result finishes this screen in
		// onActivityResult; otherwise the inherited exit dialog is shown.
		if(PromoManager.getContext().isJSONValid()){
			Intent intent = new Intent();
			intent.setClassName(getPackageName(), "com.taldetor.android.promo.PromoActivity");
	        intent.putExtra("appType", getString(R.string.app_type));
	        intent.putExtra("appId", getString(R.string.app_name_short));
	        intent.putExtra("configVersion", getString(R.string.configVersion));
	        startActivityForResult(intent, REQUEST_OPEN_EXIT_DIALOG);
		} else {
			// DIALOG_EXIT is not handled in this class, so it falls to the superclass in
			// onCreateDialog.
			showDialog(DIALOG_EXIT);
		}
	}
	
	/**
	 * Opens the Facebook photo picker with the app id, or shows the network error dialog when no
	 * connection is available.
	 */
	private void openFacebook() {
		if(NetUtils.isNetworkAvailable(this)){
			Intent intent = new Intent(this, FacebookMainScreenActivity.class);
			intent.putExtra("fbAppId", getString(R.string.facebook_app_id));
        	startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FACEBOOK);
		} else {
			final String netErrMsg = "Network error occurred";
			Log.d(L.LOGTAG, netErrMsg);
			// Show error about no network connection
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(DIALOG_ERROR_NETWORK);
				}
			});
		}
	}
	
	/**
	 * The Flickr screen gets the API key and secret from resources, together with the "getPhotos"
	 * method name; SINGLE_TOP with CLEAR_TOP reuses an existing instance instead of stacking a new
	 * one.
	 */
	private void openFlickrImages() {
		if(NetUtils.isNetworkAvailable(this)){
			Intent intent = new Intent(self, FlickrOAuth.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.putExtra("fApiKey", getString(R.string.flickr_app_key));
		    intent.putExtra("fApiSecret", getString(R.string.flickr_app_secret));
		    intent.putExtra("method", "getPhotos");
		    startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FLICKR);
		} else {
			final String netErrMsg = "Network error occurred";
			Log.d(L.LOGTAG, netErrMsg);
			// Show error about no network connection
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(DIALOG_ERROR_NETWORK);
				}
			});
		}		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Results other than RESULT_OK skip every branch below, including an exit from the promo
        // screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GET_PICK_FROM_ALBUM) {
                progressDialog = ProgressDialog.show(this, "", "Please wait...", true, true);
                // Resolving the album URI to a file path runs off the UI thread; the editor is
                // then started from that thread.
                Thread thread = new Thread() {
                    public void run() {
                        String filePath = PhotoUtils.getRealPathFromAlbumPic(FirstActivity.this, data);
                        startMainActivityFor(filePath);
                    }
                };
                thread.start();
            }
            
            if (requestCode == REQUEST_GET_SOCIAL_TYPE){
            	// Only "fbPhotos" and "flickrPhotos" are acted on; any other value is ignored.
            	String whichSelected = data.getExtras().getString("socialType");
            	if (whichSelected.equals("fbPhotos")){
            		openFacebook();
            		SinContext.trackPageView("first_menu_fbphotos");
            	} else if (whichSelected.equals("flickrPhotos")){
            		openFlickrImages();
            		SinContext.trackPageView("first_menu_flickrphotos");
            	}
            }
            
            // A successful login from the delayed prompt leads straight to the Facebook photo
            // picker.
            if (requestCode == REQUEST_LOGIN_FB) {
            	openFacebook();
            }
            
            if ((requestCode == REQUEST_GET_PICTURE_FROM_FACEBOOK) || (requestCode == REQUEST_GET_PICTURE_FROM_FLICKR)){
            	if(data != null){
            		// The picture is downloaded to the SD card, so without one the user gets a
            		// toast and the download is skipped.
            		if(!FileUtils.isSdcardAvailable()){
                		Utils.showToastShort(this, "No SD card Available!");
            			return;
            		}
            		SinContext.trackPageView("use_pic_from_facebook_or_flickr");
            		// For both pickers the "path" extra holds the URL of the remote image, not a
            		// local file.
            		final String url = data.getExtras().getString("path");

                	// Download image from url on a worker thread; the editor is started from that
                	// thread, as for the album and camera pictures.
                	new Thread() {
                		public void run() {
                			File file = null;
                			try {
                				InputStream is = NetUtils.fetch(url);
                				// The image goes into download_dir under a name that the signer
                				// derives from the URL.
                				file = FileUtils.writeSdCard(getString(R.string.download_dir), SinContext.getContext().getSigner().getSignature(url), is);
                				// Open editor with downloaded image
    							// If into downloading some error occurred
    							// the file is null and cannot be open in editor
                    			if ( file != null ){
                    				final String path = file.getPath();
                    				startMainActivityFor(path);
                    				// Returning here keeps a successful download from falling
                    				// through to the error dialog below.
                    				return;
                    			}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// A failed download says so, as a missing network does.
							runOnUiThread(new Runnable() {
								public void run() {
									showDialog(DIALOG_ERROR_NETWORK);
								}
							});
                		}
                	}.start();
            	}
            }
            
            if (requestCode == REQUEST_GET_PICK_FROM_CAMERA) {
                progressDialog = ProgressDialog.show(this, "", "Please wait...", true, true);
                Thread thread = new Thread() {
                    public void run() {
                        // tmpFile must still hold the file given to the camera, which is why it is
                        // saved across recreation.
                        String filePath = PhotoUtils.getRealPathFromCameraPic(FirstActivity.this, data, tmpFile);
                        startMainActivityFor(filePath);
                    }
                };
                thread.start();
            }
            
          // An OK result from the promo screen is taken as the user confirming the exit.
          if (requestCode == REQUEST_OPEN_EXIT_DIALOG){
          	finish();
          }
        }
        if (progressDialog != null && progressDialog.isShowing()) { 
        	progressDialog.dismiss();
        }
    }

	/**
	 * PhotoContext passes the image path to SelectFrameActivity; the path is stored first, so the
	 * editor reads the new value.
	 */
	private void startMainActivityFor(String filePath) {
        PhotoContext.getContext().setOriginalImagePath(filePath);
        Intent intent = new Intent(this, SelectFrameActivity.class);
        startActivity(intent);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both the cache directory and the camera directory, each given relative to image_dir, are
		// passed to PhotoUtils.clearDir when the screen is destroyed.
		String filePath = getString(R.string.image_dir) + "/" + getString(R.string.cache_dir);
        PhotoUtils.clearDir(this, filePath);
        filePath = getString(R.string.image_dir) + "/" + getString(R.string.resent_dir);
        PhotoUtils.clearDir(this, filePath);
	}

	public int getVisitsCount() {
		// The preferences file is "sinPref_" followed by the short app name resolved through
		// ResManager; a missing key gives 0, so the first launch counts as visit 1.
		SharedPreferences prefs = getSharedPreferences("sinPref_" + getResources().getString(ResManager.getResStringId(this, "app_name_short")), Context.MODE_PRIVATE);
		int count = prefs.getInt("visitsCount", 0);
		
    	return count;
    }
	
	public void storeVisitsCount(int visits) {
		Resources resources = getResources();
		// Uses the same file and key as getVisitsCount, and commit writes the value synchronously
		// before returning.
		SharedPreferences prefs = getSharedPreferences("sinPref_" + resources.getString(ResManager.getResStringId(this, "app_name_short")), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("visitsCount", visitsCount);
		prefsEditor.commit();
	}
	
}
