/*
 * Holds SDK-wide settings: a version number, a font asset path, service and gallery endpoints,
 * default avatar images, and string tags for leaderboard and played-game query types.
 */
package com.taldetor.android.api;

public class Constants {

	public final static int version = 2;
	
	//fonts	
	public static final String FONT_TITLE = "fonts"+"/"+"title.ttf"; 

//    ONLINE URLs:
    public static String serverUrl = "http://games.example/android/sdk/service.php";
    /**
     * These endpoint fields are non-final statics, so any code can reassign them at runtime.
     */
    public static String serverRootUrl = "http://games.example/android/sdk/";
    public static String galleryUrl = "http://games.example/android/gallery/index.php";
    public static String giftUrl = "http://games.example/android/gallery/galleryUploaded/";

    //ONLINE avatar URLs
    public static String url = "http://games.example/android/sdk/uploadedImg/";
    /**
     * The array is built once, when the class initializes, from url's value at that moment, so
     * reassigning url later leaves these four entries unchanged.
     */
    public static String[] defaultAvatarUrls = new String[] {url + "sin_default_avatar_boy_1.png",
                                                             url + "sin_default_avatar_girl_1.png",
                                                             url + "sin_default_avatar_boy_2.png",
                                                             url + "sin_default_avatar_girl_2.png"
                                                             };
	
    //TALDETOR SOCIAL LEADERBOARD TYPES
    public static final String SIN_LEDAERBOARD_FRINEDS = "friends";
    public static final String SIN_LEDAERBOARD_WEEKLY = "weekly";
    public static final String SIN_LEDAERBOARD_LIFETIME = "lifetime";
    
    //TALDETOR PLAYED GAMES SORTING TYPES
    public static final String SIN_PLAYED_GAMES_FAVORITE = "favorite";
    public static final String SIN_PLAYED_GAMES_ALL = "all";
    
	public static final int SIN_PROFILES_LIMIT_COUNT = 4;
	
}
