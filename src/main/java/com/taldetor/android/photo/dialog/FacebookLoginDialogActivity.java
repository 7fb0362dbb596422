package com.taldetor.android.photo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.taldetor.android.R;

/**
 * Invites the user to sign in to Facebook. OK returns RESULT_OK (the caller then opens the Facebook
 * screens, which do the sign-in); Back or a touch outside returns RESULT_CANCELED.
 */
public class FacebookLoginDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fb_login);
        findViewById(R.id.button_okId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK comes only from this button. Back or an outside touch finishes with
                // the activity's default result, RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
