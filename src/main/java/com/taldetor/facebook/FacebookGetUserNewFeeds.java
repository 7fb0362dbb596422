/*
 * Shows pictures from the user's home feed in a grid and returns the larger version of a tapped
 * picture to the caller. onCreate takes the shared Facebook object from FacebookLoginManager and
 * restores the stored session. Only if that session is valid does it call getNewFeeds, which shows
 * a progress dialog and asks for up to 100 entries of "me/home". GetNewFeedsRequestListener keeps
 * the photo, video and link entries that carry a picture, wraps each in a FacebookImage and hands
 * the adapter to the grid on the UI thread. A tap ends the activity with RESULT_OK and the image
 * source URL under "path".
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

public class FacebookGetUserNewFeeds extends ImageActivity  {
	
    public static final String TAG = "FacebookGetUserNewFeeds - ";
    private GridView gridview = null;
	 private FacebookImageAdapter adapter;
    private ProgressDialog progressDialog = null;
    private String photoFeedType = "photo";
    private String videoFeedType = "video";
    private String linkFeedType = "link";
    /**
     * Filled by the listener and never cleared, so entries from every reply this instance receives
     * stack up; photoFeedsCount is raised alongside each add to match its size.
     */
    private ArrayList<String> photoFeedsLinks = new ArrayList<String>();
    private int photoFeedsCount = 0 ;

    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
     Context context; 
    private Button mBackButton;
    private TextView mText;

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

        // With an invalid session nothing is requested, no dialog appears and the grid stays
        // empty.
        if (mFacebook.isSessionValid()) {
            getNewFeeds();
        }
        
        try {
    		GoogleAnalyticsTracker.getInstance().trackPageView("fb_new_feeds");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public void getNewFeeds(){
    	
        try {
	    	// A dialog still on screen is dismissed first so two never stack; any exception from
	    	// showing it is only logged and the request still goes out.
	    	if (progressDialog != null && progressDialog.isShowing()) 
	                 progressDialog.dismiss();
	    	progressDialog = ProgressDialog.show(context, "","Loading New Feeds, please wait...", true, true);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
            Bundle params = new Bundle();
            // The Graph API reads limit as the most entries per reply, so one call yields at most
            // 100 feed items and no further pages are fetched.
            params.putString("limit", "100");
            mAsyncRunner.request("me/home" , params , new GetNewFeedsRequestListener());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, but the event is still passed on to the superclass.
        if( keyCode == KeyEvent.KEYCODE_BACK ){
             finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    public class GetNewFeedsRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
        	
            try {
            	L.d(TAG, response);
            	
                JSONObject json = Util.parseJson(response);
                JSONArray data = json.getJSONArray("data");
                L.d(" data length is ::::" + data.length());
                
                // An empty data array goes to the "no new feeds" branch; a non-empty one whose
                // entries all fail the filter leaves the count at 0 and sets an empty adapter
                // instead.
                if(data.length() != 0){
                	
                	for(int i = 0; i < data.length() ; i++){
                		String feedType = data.getJSONObject(i).getString("type");
                		// Example: entries typed photo, status and link, where only the photo has
                		// a picture, add one URL and raise the count to 1.
                		if(feedType.equals(photoFeedType) || feedType.equals(videoFeedType) || feedType.equals(linkFeedType)){
                    		if(data.getJSONObject(i).has("picture")){
                    			photoFeedsLinks.add(data.getJSONObject(i).getString("picture"));
                        		L.d("photo feed link :::: " + data.getJSONObject(i).getString("picture"));
                        		photoFeedsCount++;
                    		}
                    	}
               	   }
                	
                	// Built off the UI thread with the final count; items are added in feed order,
                	// so grid position i maps to photoFeedsLinks entry i.
                	adapter = new FacebookImageAdapter(
   				             context, FacebookGetUserNewFeeds.this , false , false , photoFeedsCount);
                	 
                	 for(int i = 0; i < photoFeedsCount ; i++){
				             	FacebookImage fbImage = new FacebookImage();
				         		// The id is the entry's index in the list, not a Graph id.
				         		fbImage.setImageId("" + i);
				         		fbImage.setImageTitle("");
				         		fbImage.setImageUrl(photoFeedsLinks.get(i));
				         		// bigger image size url from the thumbnail url: its last "_s", the size
				         		// suffix, becomes "_n".
				         		String thumb = photoFeedsLinks.get(i);
				         		int sizeSuffix = thumb.lastIndexOf("_s");
				         		// Example: a thumbnail ending "x_s.jpg" becomes "x_n.jpg"; a URL
				         		// without "_s" is used unchanged.
				         		fbImage.setImageSource(sizeSuffix < 0 ? thumb : thumb.substring(0, sizeSuffix) + "_n" + thumb.substring(sizeSuffix + 2));
				         		adapter.addItem(fbImage);
				          }
                	 
                	 runOnUiThread ( new Runnable()
                     {
                           public void run() {
                        	 gridview.setAdapter(null);
                        	 if (progressDialog != null && progressDialog.isShowing()) 
                        		 progressDialog.dismiss();
        	                 gridview.setAdapter( adapter );
        	                 gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	                     public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	                    	
        	                    	 Intent my_intent = new Intent();
        	                    	 // Returns the larger URL set through setImageSource, not the
        	                    	 // thumbnail, read from the adapter's list at the tapped
        	                    	 // position.
        	                    	 my_intent.putExtra("path", adapter.imagesArray.get(position).getImageSource());
        	                    	 setResult(RESULT_OK, my_intent);
        	                    	 finish();
        	                     }
        	                 });
                           }
                     });
                	 
                } else {
                		runOnUiThread ( new Runnable()
                        {
                              public void run() {
                            	  if (progressDialog != null && progressDialog.isShowing()) 
                            		  progressDialog.dismiss();
                            	  mText.setText("You have not new feeds.");
                              }
                        });
                        
                }
            } catch (JSONException je) {
            	je.printStackTrace();
            	L.d(TAG, "JSON Error in response");
            	// A malformed reply closes the screen without setting a result, whereas a
            	// FacebookError sets RESULT_FACEBOOK_ERROR first.
            	finish();
            } catch (FacebookError fe) {
            	L.d(TAG, "Facebook Error: " + fe.getMessage());
                setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
                finish();
            }
        }
    }

}
