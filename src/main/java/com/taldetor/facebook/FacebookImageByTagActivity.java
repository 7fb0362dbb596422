/*
 * Gathers the photos the user is tagged in, page by page, shows them in a grid and returns the
 * full-size URL of a tapped one. onCreate takes the shared Facebook object from
 * FacebookLoginManager and restores the stored session. A valid session leads to a "me" request
 * whose reply puts the user's name in the header and starts getUserPhotos with an empty Bundle.
 * Each non-empty page of "me/photos" is appended to taggedImages, and the next page is requested
 * from the limit and until values of paging.next, so requests run one after another from listener
 * to listener. An empty page, or a JSON or Facebook error on a page, ends the chain and builds the
 * grid on the UI thread.
 */
package com.taldetor.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.facebook.adapter.FacebookImageAdapter;
import com.taldetor.facebook.adapter.ImageActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImageByTagActivity extends ImageActivity {
	
    public static final String TAG = "FacebookImageByTagActivity - ";
    public GridView gridview = null;
    FacebookImageAdapter adapter;
     ProgressDialog progressDialog = null;
    /**
     * Collects images across all pages; it is read only when the chain ends, so the grid shows
     * every page together.
     */
    public ArrayList<FacebookImage> taggedImages = new ArrayList<FacebookImage>();

    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
     Context context; 
    public Button mBackButton;
    private TextView mText;
    
    /**
     * Running total of entries across pages, raised by a page's full length before its entries are
     * parsed; it sizes the adapter.
     */
    public int dataLength = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        setContentView(R.layout.fb_main_layout);

        mBackButton = (Button) findViewById(R.id.logoutButton);
        mBackButton.setText("Back");
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        mText      = (TextView)  findViewById(R.id.friend_name);
        gridview  = (GridView) findViewById(R.id.gridview);
        mFacebook = FacebookLoginManager.getmFb();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, this);

        if (mFacebook.isSessionValid()) {
        	getUserInfo();
        }
        
        try {
    		GoogleAnalyticsTracker.getInstance().trackPageView("fb_tags");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public void getUserInfo(){
        mAsyncRunner.request("me", new UserInfoRequestListener());
    }

    public void getUserPhotos (Bundle params){
    	L.d(TAG + " : getUserPhotos() : params = " + params);
    	// Only the first call, made with an empty Bundle, shows the progress dialog; page requests
    	// carry limit and until and reuse the dialog already on screen until the final page
    	// dismisses it.
    	if ((params.isEmpty())){
    		if (progressDialog != null && progressDialog.isShowing()){
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
		   progressDialog = ProgressDialog.show(context, "","Loading Photos, please wait...", true, true);
		}
        mAsyncRunner.request("me/photos" , params , new PhotosRequestListener());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ){
             finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    public class UserInfoRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
            try {

                JSONObject json = Util.parseJson(response);
                final String name = json.getString("name");

                // The header text and the dialog shown by getUserPhotos both need the UI thread,
                // so they run in this posted Runnable; an exception there is logged and no photos
                // are loaded.
                FacebookImageByTagActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                    	try {
		                    mText.setText(name);
		                    getUserPhotos (new Bundle());
                    	} catch (Exception e) {
                    		e.printStackTrace();
                    	}
                    }
                });
            } catch (JSONException e) {
                // A malformed "me" reply is only logged: the name is not set, no photo request
                // starts and the screen stays open.
                e.printStackTrace();
            } catch (FacebookError e) {
                e.printStackTrace();
                // A FacebookError on the user request closes the screen with
                // RESULT_FACEBOOK_ERROR, unlike page errors, which only end paging.
                setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
                finish();
            }
        }
    }

    public class PhotosRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
            try {
            	L.d(TAG, response);
                JSONObject json = Util.parseJson(response);
                JSONArray data = json.getJSONArray("data");
                
                if(data.length() != 0){
                	
                	dataLength = dataLength + data.length();
                	for(int i = 0; i < data.length() ; i++){
                		// Each entry needs id, source and picture; if one is missing, the
                		// JSONException skips the rest of this page, while entries already added
                		// from it stay.
                		String pictureId = data.getJSONObject(i).getString("id");
                		String pictureSourceUrl = data.getJSONObject(i).getString("source");
                		String pictureSmallUrl = data.getJSONObject(i).getString("picture");
                		FacebookImage fbImage = new FacebookImage();
                		fbImage.setImageId("" + pictureId);
                		fbImage.setImageSource(pictureSourceUrl);
                		// The picture URL goes to setImageUrl and the source URL to
                		// setImageSource, the value the click handler returns as "path".
                		fbImage.setImageUrl(pictureSmallUrl);
                		fbImage.setImageTitle("");
                		taggedImages.add(fbImage);
                	}
                	
                	 // Every non-empty page must carry paging.next; without it a JSONException
                	 // ends paging and the grid is built from the pages so far.
                	 String nextPageGraphPath = json.getJSONObject("paging").getString("next");
                	 L.d(TAG + " : graphPath = " + nextPageGraphPath);
                	 
                	 //variables for the next paging url.
                	 String next_limit = "";
                	 String next_until = "";
                	 
                	 // Example: pieces "limit=25" and "until=123" give next_limit "25" and
                	 // next_until "123", the text after each piece's first "=". contains is a
                	 // substring test, so a later matching piece overwrites an earlier one, and a
                	 // missing key leaves its value as "".
                	 String [] params = nextPageGraphPath.split("&");
                	 for (int i = 0; i< params.length; i++){
                		 if(params[i].contains("limit")){
                		 next_limit = params[i].substring((params[i].indexOf("=") + 1), params[i].length());
                		 }
                		 if(params[i].contains("until")){
                			 L.d(next_until);
                		 next_until = params[i].substring((params[i].indexOf("=") + 1), params[i].length());
                		 }
                	 }
                	 
                	 Bundle next_params = new Bundle();
                  	 next_params.putString("limit", next_limit);
                  	 next_params.putString("until", next_until);
                  	 
                  	 //request the next page of photos.
                  	getUserPhotos (next_params);
               	   }else{
               		
               		FacebookImageByTagActivity.this.runOnUiThread ( new Runnable()
                    	        {
                    	              public void run() {
                    	            	  try {
                    	            		  // A failed dismissal is only logged, so the grid is
                    	            		  // still built.
                    	            		  if (progressDialog != null && progressDialog.isShowing()) 
                    	            			  progressDialog.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}
                    	            	  
			                    		if(taggedImages.size() != 0){
			                    				adapter = new FacebookImageAdapter(
			                    				             context, FacebookImageByTagActivity.this , false , false , dataLength);
			                    				for(int i = 0; i < taggedImages.size() ; i++){
			                    					adapter.addItem(taggedImages.get(i));
			                    				}
			                                    gridview.setAdapter( adapter );
			                                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			                                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			                                       	 Intent my_intent = new Intent();
		                                        	 // The tapped position indexes the adapter list,
		                                        	 // which was filled in taggedImages order.
		                                        	 my_intent.putExtra("path", adapter.imagesArray.get(position).getImageSource());
		                                        	 setResult(RESULT_OK, my_intent);
		                                        	 finish();
			                                        }
			                                    });
			                    		}else{
			                    			mText.setText("You have not tagged photos.");
			                    		}
                    	              }
                    	        });
                	} 
            } catch (JSONException je) {
            	// On either error paging stops as on an empty page: the dialog goes and the images
            	// gathered so far are shown.
            	L.d(TAG, "JSON Error in response");
            	// Re-entering onComplete with an empty data array runs the empty-page branch, so
            	// one place ends the chain for both errors.
            	onComplete("{\"data\":[]}");
            } catch (FacebookError fe) {
            	L.d(TAG, "Facebook Error: " + fe.getMessage());
            	onComplete("{\"data\":[]}");
            }
        }
    }

}
