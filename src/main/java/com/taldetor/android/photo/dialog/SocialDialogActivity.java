/*
 * Offers a choice of photo source between two tappable layouts and returns that choice to the
 * caller. A tap finishes the activity with RESULT_OK and a "socialType" extra of "fbPhotos" or
 * "flickrPhotos". The Flickr row is hidden when ReflectionUtils.isApiMoreThan4 returns false, so
 * that choice can then only be made from the Facebook row.
 */
package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.util.ReflectionUtils;

public class SocialDialogActivity  extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_dialog);
        LinearLayout fbPhotosLayout = (LinearLayout) findViewById(R.id.select_from_fb_album);
        LinearLayout flickrLayout = (LinearLayout) findViewById(R.id.select_from_flickr);
        fbPhotosLayout.setOnClickListener(this);
        flickrLayout.setOnClickListener(this);
        if(!ReflectionUtils.isApiMoreThan4()) {
            flickrLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Clicks from any other view match no case, so no result is set and the activity stays
        // open.
        switch (viewId) {
        case R.id.select_from_fb_album:
            setResult("fbPhotos");
            break;
        case R.id.select_from_flickr:
            setResult("flickrPhotos");
            break;
        }
    }

    /**
     * Overloads Activity.setResult: it wraps the type string in a result intent, sets RESULT_OK
     * and finishes in one step.
     */
    private void setResult(String type) {
        L.d("startMainActivityFor type:", type);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("socialType", type);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
