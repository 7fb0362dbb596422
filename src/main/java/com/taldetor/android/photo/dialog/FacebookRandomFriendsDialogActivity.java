/*
 * Shows a grid of friends whose ids, names and picture URLs arrive as three parallel string arrays
 * in the launching intent, and lets the user go on to one friend's albums or to the full friends
 * list. Both of those screens are started for a result, and onActivityResult handles either the
 * same way: it downloads the returned "path" to the SD card on a worker thread, stores the file's
 * path in PhotoContext and opens SelectFrameActivity. The grid's ImageAdapter reports loaded
 * pictures through onImageReceived, which moves the display work onto the UI thread. A single
 * error dialog covers both a missing network and a failed download.
 */
package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.photo.SelectFrameActivity;
import com.taldetor.android.photo.adapter.Image;
import com.taldetor.android.photo.adapter.ImageAdapter;
import com.taldetor.android.photo.adapter.ImageDisplayer;
import com.taldetor.android.photo.adapter.ImageReceivedCallback;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.FacebookFriendsActivity;
import com.taldetor.facebook.FacebookFriendsAlbumsActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class FacebookRandomFriendsDialogActivity extends Activity implements ImageReceivedCallback  {
    
    /**
     * The two request codes only tell the sub-screens apart when they are started;
     * onActivityResult accepts either code and handles both alike.
     */
    private static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS = 6;
    private static final int DIALOG_ERROR_NETWORK = 1;

    private static final int REQUEST_GET_FRIEND_PHOTOS = 5;

    /**
     * Parallel arrays set once in onCreate: index i in each one describes the same friend, and a
     * grid position is used as that index in all three.
     */
    private String[] friendIds = null;
    private String[] friendNames = null;
    private String[] friendPictures = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fb_random_friends);
        
        Button seeAllFriendsButton = (Button) findViewById(R.id.allFriendsButtonId);
        seeAllFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SinContext.trackEvent("clicks", "facebook_random_friends_see_all", "clicked");
                getFacebookFriends();
            }
        });
        
        // The launching intent must carry all three arrays, and friendNames and friendPictures
        // must be at least as long as friendIds, or the loop below fails on a null or out-of-range
        // element.
        Bundle extras = getIntent().getExtras();
        friendIds = extras.getStringArray("friendIds");
        friendNames = extras.getStringArray("friendNames");
        friendPictures = extras.getStringArray("friendPictures");
        
        GridView gridView = (GridView) this.findViewById(R.id.fbFriendsGrid);

        // The activity is passed both as the context and as the ImageReceivedCallback, so picture
        // loads report back to onImageReceived.
        ImageAdapter adapter = new ImageAdapter(this, this, friendIds.length, R.layout.fb_random_adapter_item, -1);

        // Items are added in array order, so adapter position i matches array index i, which
        // onItemClick relies on.
        for (int i = 0; i < friendIds.length; i++) {
            Image icon = new Image();
            icon.setImageUrl(friendPictures[i]);
            icon.setImageTitle(friendNames[i]);

            adapter.addItem(icon);
        }

        gridView.setAdapter(adapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView a, View v, int position, long id) {
                SinContext.trackEvent("clicks", "facebook_random_friends_item", "clicked");

                Intent intent = new Intent(FacebookRandomFriendsDialogActivity.this, FacebookFriendsAlbumsActivity.class);
                // The chosen friend's id, name and picture URL go to the album screen along with
                // the "direct" flag; its result returns under REQUEST_GET_FRIEND_PHOTOS.
                intent.putExtra("direct", true);
                intent.putExtra("fbFriendId", friendIds[position]);

                intent.putExtra("fbSelectedFriendName", friendNames[position]);
                intent.putExtra("fbSelectedFriendImageUrl", friendPictures[position]);

                startActivityForResult(intent, REQUEST_GET_FRIEND_PHOTOS);
            }
        });
    }
    
    /**
     * Opens the full friends screen only when NetUtils reports a network; otherwise it logs the
     * failure and shows the error dialog instead.
     */
    private void getFacebookFriends() {
        if (NetUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, FacebookFriendsActivity.class);
            intent.putExtra("fbAppId", getString(R.string.facebook_app_id));
            intent.putExtra("useAuth", true);
            startActivityForResult(intent, REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS);
        } else {
            Log.d(L.LOGTAG, "Network error occurred");
            // This is reached from a click listener already on the UI thread, where runOnUiThread
            // runs the Runnable at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(DIALOG_ERROR_NETWORK);
                }
            });
        }

    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case DIALOG_ERROR_NETWORK:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_error_downloading);
            dialog = builder.create();
            // The title feature is requested after create() but before the dialog is first shown,
            // which the Window requires.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results for any other request code, are ignored and leave this
        // screen open.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_GET_FRIEND_PHOTOS || requestCode == REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS)) {
            
            // Without an SD card nothing is downloaded; the user only sees a toast and the screen
            // stays open.
            if (!FileUtils.isSdcardAvailable()) {
                Utils.showToastShort(this, "No SD card Available!");
            } else {
                
                SinContext.trackPageView("use_pic_from_facebook_random_friends");
                
                // Both sub-screens must return a "path" extra; it is the location that
                // NetUtils.fetch downloads from.
                final String path = data.getExtras().getString("path");
                // The download runs on a worker thread, which also opens the frame screen.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            InputStream is = NetUtils.fetch(path);
                            // The file is written under the download_dir string resource, named by
                            // the signer's signature of the path rather than by the path itself.
                            File f = FileUtils.writeSdCard(getString(R.string.download_dir), SinContext.getContext().getSigner().getSignature(path), is);
                    
                            // A null file skips the frame screen, but the activity still finishes.
                            if (f != null) {
                                String realPath = f.getPath();
                                PhotoContext.getContext().setOriginalImagePath(realPath);
                                Intent intent = new Intent(FacebookRandomFriendsDialogActivity.this, SelectFrameActivity.class);
                                startActivity(intent);
                            }
                            // Reached only when the fetch and write throw nothing; an exception leaves
                            // this activity open and shows the download error below.
                            finish();
                            return;
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A failed download says so, as a missing network does.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(DIALOG_ERROR_NETWORK);
                            }
                        });
                    }
                }.start();
            }
            
        }
    }
    
    @Override
    public void onImageReceived(ImageDisplayer imageDisplayer) {
        runOnUiThread(imageDisplayer);
    }
}
