/*
 * Holds two public string constants naming web page addresses; the class has no state or behavior.
 */
package com.taldetor.android.photo.frame;

public class FrameContext {
    
    public static final String FACEBOOK_LIKE_PAGE_URL = "http://frames-host.example/android/photo/frames_cams/fblike.html";
    public static final String FACEBOOK_LIKE_BUTTON_URL = "http://frames-host.example/android/photo/frames_cams/fblike_button.html";
}
