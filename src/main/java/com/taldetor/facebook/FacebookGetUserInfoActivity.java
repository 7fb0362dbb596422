/*
 * Activity that returns the signed-in user's name and profile link to its caller as result extras.
 * onCreate requires an fbAppId extra, sets up the shared Facebook object through
 * FacebookLoginManager and restores any stored session. When that session is valid and the network
 * is up, it requests the Graph "me" node at once. With no valid session it instead registers an
 * auth listener, so a later successful login triggers the same request. The reply handler finishes
 * with RESULT_OK plus userName and userProfileUrl extras.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGetUserInfoActivity extends Activity  {
	
    public static final String TAG = "FacebookGetUserInfoActivity - ";
	
    public Facebook mFacebook;
    public AsyncFacebookRunner mAsyncRunner;
    public JSONObject userInfoResponse = new JSONObject();
    public String facebookAppId = "";

    private static final String[] PERMISSIONS = new String[] { "offline_access"};
    FacebookGetUserInfoAuthListener userInfoAuthListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate - ");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        
        // Without this extra onCreate throws IllegalStateException, so callers must put fbAppId
        // into the starting intent.
        if (intent.hasExtra("fbAppId")){
            facebookAppId = intent.getStringExtra("fbAppId");
            L.d(TAG, "onCreate() - fbAppId: " + facebookAppId);
        }else{
            L.d(TAG,"no fb api id.");
            throw new IllegalStateException();
        }
        
        setContentView(R.layout.fb_main_layout);
        
        // init and restore singleton helper class for FB
        FacebookLoginManager.init(PERMISSIONS, facebookAppId, this);
        mFacebook = FacebookLoginManager.getmFb();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, this);
        
        // The auth listener is registered only when the restored session is invalid; with a valid
        // one no later auth event is awaited.
        if (!mFacebook.isSessionValid()){
            System.out.println(TAG + " mFacebook.isSessionValid() = " + mFacebook.isSessionValid() + " i.e adding auth listener.");
            userInfoAuthListener = new FacebookGetUserInfoAuthListener();
            SessionEvents.addAuthListener(userInfoAuthListener);
        }

        // A valid session with no network makes no request here, and since no auth listener was
        // registered in that case, nothing further happens until the user leaves the screen.
        if(mFacebook.isSessionValid() && NetUtils.isNetworkAvailable(this)) {
            System.out.println(TAG + " mFacebook.isSessionValid() = " + mFacebook.isSessionValid());
            mAsyncRunner.request("me", new GetUserInfoRequestListener());
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        SessionEvents.removeAll();
    }
    
    //callback class
    public class FacebookGetUserInfoAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
            // Issues the same "me" request as onCreate once login succeeds, so both paths end in
            // GetUserInfoRequestListener.
            mAsyncRunner.request("me", new GetUserInfoRequestListener());
        }

        public void onAuthFail(String error) {
            // The Toast is posted to the UI thread because this callback is not assumed to arrive
            // there; the error text is shown as given.
            FacebookGetUserInfoActivity.this.runOnUiThread (new Runnable() {
                public void run() {
                    Toast.makeText(FacebookGetUserInfoActivity.this, error , Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    //callback class
     public class GetUserInfoRequestListener extends BaseRequestListener {

         /**
          * Runs off the UI thread. If parsing fails, the activity closes with RESULT_CANCELED.
          */
         public void onComplete(final String response) {
             try {
                 
                 JSONObject json = Util.parseJson(response);
                 final String userName = json.getString("name");
                 final String userProfileUrl = json.getString("link");

                 FacebookGetUserInfoActivity.this.runOnUiThread(new Runnable() {
                     public void run() {
                                 
                         // Removing the auth listener before finish stops a later auth event from
                         // starting a second "me" request for a closing activity.
                         if ( userInfoAuthListener != null ){
                             SessionEvents.removeAuthListener(userInfoAuthListener);
                         }

                         // The result carries only name and link; the id in the reply is not read
                         // here.
                         Intent result = new Intent();
                         result.putExtra("userName", userName);
                         result.putExtra("userProfileUrl", userProfileUrl);

                         // setResult comes before finish so the caller receives RESULT_OK together
                         // with these extras.
                         setResult(Activity.RESULT_OK, result);
                         finish();
                     }
                 });

             }  catch (JSONException e) {
                 e.printStackTrace();
                 finish();
             } catch (FacebookError e) {
                 e.printStackTrace();
                 finish();
             }
         }
     }
}
