/*
 * Builds and shows the app's AlertDialogs: a promotion category list, optional and forced update
 * prompts, rating and fan prompts, and exit menus. Most click handlers build a query URL from
 * SinContext.appsUrl plus the app's short name, type and package name. They append a promo query
 * and usually a referrer, then pass the URL to NetUtils.openUrl. Many clicks also play a sound
 * through BaseActivity or SinContext's sound methods and report through
 * Utils.sendRemoteMessageAsync or analytics tracking. The update dialogs hand control back through
 * FlowObserver.onContinue, and the fan dialog chains into the rating dialog.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.BaseActivity;
import com.taldetor.android.FlowObserver;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.net.RequestObserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only, with no fields; shared values come from SinContext, SinPreferenceManager
 * and string, drawable and array resources looked up by name through ResManager.
 */
public class DialogUtils {

    /**
     * Expects jsonObj to hold a "categories" array whose entries carry "categoryName" (list
     * label), "category" (referrer campaign suffix) and "marketQuery" (promo query). A null
     * jsonObj, or any exception while building or showing the dialog, falls back to
     * openDefaultMarket, so the user still reaches a catalog page.
     */
    public static void showPromoMoreDialog(final Context context, JSONObject jsonObj){
        
        try {
            if(jsonObj != null){
                final JSONArray categoriesArrayJson = jsonObj.getJSONArray("categories");
                
                // items and categories are parallel arrays in JSON order, so the list position
                // passed to onClick indexes both of them and categoriesArrayJson.
                String[] items = new String[categoriesArrayJson.length()];
                final String[] categories = new String[categoriesArrayJson.length()];
                for(int i=0; i<categoriesArrayJson.length(); i++){
                    items[i] =  categoriesArrayJson.getJSONObject(i).getString("categoryName");
                    categories[i] = categoriesArrayJson.getJSONObject(i).getString("category");
                }
                
                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(context.getString(ResManager.getResStringId(context, "category")))
                .setItems(items, new DialogInterface.OnClickListener() {
                    // which is the tapped row's position; it indexes the same JSON entry whose
                    // name was shown.
                    public void onClick(DialogInterface dialog, int which) {
                        
                        if(context instanceof BaseActivity){
                            ((BaseActivity)context).soundClickPositive();
                        }                        
                        
                        try {
                            // getString throws JSONException when "marketQuery" is absent, which
                            // skips to the catch below and opens nothing; only an empty value is
                            // replaced by the default query.
                            String query = categoriesArrayJson.getJSONObject(which).getString("marketQuery");
                            if(query == null || query.length() == 0){
                                query = "PlayGameSite";                             
                            }
                            
                            String appType = context.getString(ResManager.getResStringId(context, "app_type"));
                            String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));                       
                            
                            // With appShortName "abc", appType "game" and package "p.abc", the
                            // base is appsUrl +
                            // "?app_short_name=abc&app_type=game&app_package=p.abc"; the same base
                            // is built in every opener in this class.
                            String url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                                                + "&app_package=" + context.getPackageName();                           
                            url += "&promoQuery=" + query;
                            
                            // The referrer value is already percent-encoded (%3D is '=', %26 is
                            // '&'), so it travels as one parameter and decodes to
                            // "from=game_abc&campaign=catalog_<category>".
                            url += "&referrer=from%3D" + appType + "_" + appShortName + "%26campaign%3Dcatalog_" + categories[which];
                            
                            L.d("showMoreGamesDialog() open URL - ", url);
                            NetUtils.openUrl(context, url);
                            
                            // The query is URL-encoded before it is reported; the URL above
                            // carries it unencoded.
                            Utils.sendRemoteMessageAsync(context, URLEncoder.encode(query));
                            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                            // Records category "clicks", action "promo", label "more_games_" plus
                            // the query, value 1; dispatch then sends the queued events.
                            tracker.trackEvent("clicks", "promo", "more_games_" + query,  1);
                            tracker.dispatch();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.e("showMoreGamesDialog() failed opening dialog", e);
                        }                             
                        
                    }
                })
                
                .setNeutralButton(context.getString(ResManager.getResStringId(context, "btn_close")), new DialogInterface.OnClickListener() {
                    // The neutral button plays the negative click sound only when the context is a
                    // BaseActivity, then cancels the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                        if(context instanceof BaseActivity){
                            ((BaseActivity)context).soundClickNegative();
                        }
                        
                        dialog.cancel();
                    }
                });
                Dialog alertDialog = alert.create();
                alertDialog.show();
            }else{
                // No JSON means no categories to list, so the default catalog opens directly
                // without a dialog.
                L.w(L.LOGTAG, "showMoreGamesDialog() json is null opening default query");
                openDefaultMarket(context);
            }            
        } catch (Exception e) {
            L.e(L.LOGTAG, "showMoreGamesDialog() invalid JSON object.. ", e);
            openDefaultMarket(context);
        }
    }
    
    /**
     * Opens the same base URL as the category list, with the promo query taken from SinContext's
     * market query and no referrer parameter.
     */
    private static void openDefaultMarket(Context context){
        String appType = context.getString(ResManager.getResStringId(context, "app_type"));
        String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));           
        
        String url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                        + "&app_package=" + context.getPackageName();

        url += "&promoQuery=" + SinContext.getContext().getMarketQuery();
        
        NetUtils.openUrl(context, url);
    }  
    
    
    /**
     * Offers an optional update. Every way out (Update, Cancel, or cancelling via back key or
     * outside touch) ends in observer.onContinue(null), so the caller's flow resumes whatever the
     * user picks.
     */
    public static void showUpdateAvailableDialog(final Context context, final String appName, final String appShortName, final String appType, final String marketQuery,  String message, final boolean directDownload, final String version, final FlowObserver observer){
        
        int iconId = android.R.drawable.ic_dialog_info;
        // Uses the app's own "icon" drawable only when it exists by that name, else the platform
        // info icon.
        if(ResManager.isResIdExists(context, "drawable", "icon")){
            iconId = ResManager.getResId(context, "drawable", "icon");
        }
        
        new AlertDialog.Builder(context).setIcon(iconId)
        .setTitle("Update " + appName)
        .setMessage(URLDecoder.decode(message))
        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
                // With appType "game", appShortName "abc" and marketQuery "q" this is
                // "from=game_abc&campaign=update&action=1&to=q"; it is appended raw to the report
                // URL but encoded before being added to the store URL.
                String referrerURI = "from="+appType + "_" + appShortName +"&campaign=" + "update" +"&action=1&to=" + marketQuery;        
                String adturnsUrl = "http://referrer.example/app/referrer.php?"+referrerURI;
                
                // Report the referrer; the response is ignored.
                NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver(){
                    @Override
                    public void onSuccess(JSONObject response) {}
                    @Override
                    public void onError(JSONObject response, Exception e) {}
                });                
                
                // directDownload picks between the catalog page for marketQuery and a direct .apk
                // link for the given version.
                if(!directDownload){
                    String url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                                                + "&app_package=" + context.getPackageName();                       
                    url += "&promoQuery=" + marketQuery;             
                    
                    try {
                        // Encoding turns the referrer into a single parameter value, e.g.
                        // "from%3Dgame_abc%26campaign%3Dupdate...". If encoding throws, the catch
                        // only prints, and the URL goes out without a referrer.
                        url += "&referrer=" + URLEncoder.encode(referrerURI, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    
                    L.d("showMustUpdateDialog() open URL - ", url);
                    NetUtils.openUrl(context, url);                    
                }else{
                    // With marketQuery "q" and version "1.2" this is appsUrl +
                    // "android/market/q/1.2.apk"; no referrer is attached on this path.
                    String url = SinContext.appsUrl + "android/market/" + marketQuery + "/"+version + ".apk";
                    L.d("showMustUpdateDialog() open URL - ", url);
                    NetUtils.openUrl(context, url);                       
                }
                
              // Runs after the URL is handed off, so the caller continues even while the store or
              // download is opening.
              observer.onContinue(null);
            }
        })
        .setNegativeButton(context.getString(android.R.string.cancel),
        new DialogInterface.OnClickListener() {
            // dismiss does not fire the cancel listener below, so this call is the only onContinue
            // for the Cancel button.
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                observer.onContinue(null);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { 
                observer.onContinue(null);
            }
        })
        .create().show();
    }   
    
    /**
     * Forced variant of the update prompt: the message is shown as given, the campaign is
     * "forceUpdate", and the builder's setCancelable(false) blocks the back key and outside
     * touches. OK is the only way out, and it alone calls observer.onContinue(null).
     */
    public static void showMustUpdateDialog(final Activity context, final String appName, final String appShortName, final String appType, final String marketQuery, String message, final boolean directDownload, final String version, final FlowObserver observer){
        int iconId = android.R.drawable.ic_dialog_info;
        if(ResManager.isResIdExists(context, "drawable", "icon")){
            iconId = ResManager.getResId(context, "drawable", "icon");
        }
        
        new AlertDialog.Builder(context).setIcon(iconId)
        .setTitle("Update " + appName)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
                // Same referrer layout as the optional update, e.g.
                // "from=game_abc&campaign=forceUpdate&action=1&to=q".
                String referrerURI = "from="+appType + "_" + appShortName +"&campaign=" + "forceUpdate" +"&action=1&to=" + marketQuery;        
                String adturnsUrl = "http://referrer.example/app/referrer.php?"+referrerURI;
                
                // Report the referrer; the response is ignored.
                NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver(){
                    @Override
                    public void onSuccess(JSONObject response) {}
                    @Override
                    public void onError(JSONObject response, Exception e) {}
                });                
                
                // Same two modes as the optional update: catalog page with encoded referrer, or
                // direct .apk URL.
                if(!directDownload){
                    String url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                                                + "&app_package=" + context.getPackageName();                       
                    url += "&promoQuery=" + marketQuery;             
                    
                    try {
                        url += "&referrer=" + URLEncoder.encode(referrerURI, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    
                    L.d("showMustUpdateDialog() open URL - ", url);
                    NetUtils.openUrl(context, url);                    
                }else{
                    String url = SinContext.appsUrl + "android/market/" + marketQuery + "/"+version + ".apk";
                    L.d("showMustUpdateDialog() open direct URL - ", url);
                    NetUtils.openUrl(context, url);                       
                }
                
                // Called on both download paths.
                observer.onContinue(null);
            }
        })
        .setCancelable(false).
        create().show();
    }    

    public static void showCommentThisAppDialog(final Context context, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(ResManager.getResDrawableId(context,"icon")).setTitle("Please comment and rate this app!")
        .setPositiveButton("Click here.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                L.d("Comment this app clicked");
                
                final Intent innerIntent = new Intent(Intent.ACTION_VIEW);
                // The package name comes from the context, so the page is always this app's own
                // listing.
                innerIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                // startActivity throws when no activity handles the market scheme; the exception
                // is printed and the tap does nothing else.
                try {
                    context.startActivity(innerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }               
            }
        });
        Dialog alertDialog = builder.create();
        alertDialog.show();
    } 
    
    /**
     * Yes registers the user as a fan when a network is available, otherwise shows the no-network
     * toast. The rating dialog then opens in both cases, so a failed sign-up still leads to a
     * rating request.
     */
    public static void showBecomeAFanDialog(final Context context, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(ResManager.getResDrawableId(context,"ic_menu_favorite_on"))
        .setTitle(ResManager.getResStringId(context,"btn_become_a_fan"))
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                L.d("Become a Fan clicked");
                // Utils.addUser runs before Utils.addFan, and only addFan receives the handler.
                if(NetUtils.isNetworkAvailable(context)){
                    Utils.addUser(context);
                    Utils.addFan(context, handler);
                    SinContext.getContext().getSoundMethods().soundClickPositive();
                } else {
                    Utils.showToastShort(context, ResManager.getResStringId(context,"si_common_nonetwork_msg"));
                    SinContext.getContext().getSoundMethods().soundClickNegative();
                }
                // Outside the network check, so this dialog appears even when registration was
                // skipped.
                showCommentThisAppDialog(context, handler);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel plays the negative sound and closes without opening the rating dialog.
                SinContext.getContext().getSoundMethods().soundClickNegative();
                dialog.dismiss();
            }
        });
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }   
    
    /**
     * Displays the stored fan count plus one, e.g. fanUsers 41 gives "42 Fans."; only the Close
     * button plays a sound.
     */
    public static void showYouAFanDialog(final Context context, final Handler handler) {
        String message = (SinPreferenceManager.fanUsers + 1) + " Fans.";
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(ResManager.getResDrawableId(context,"ic_menu_favorite_on"))
        .setMessage(message)
        .setTitle(ResManager.getResStringId(context,"lbl_fans"))
        .setPositiveButton(ResManager.getResStringId(context,"btn_close"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                L.d("You are a Fan");
                SinContext.getContext().getSoundMethods().soundClickPositive();
            }
        });
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }   

    /**
     * Builds the exit menu from the "dialog_exit" array resource. Only positions 0 and 1 open
     * catalog pages; taps on any further entry just play the menu sound. The negative "lbl_quit"
     * button finishes the activity, and the positive button labelled Cancel only closes the
     * dialog.
     */
    public static void showExitDialog(final Activity context, final Handler handler) {
        
        SinContext.getContext().getAppId();
        SinContext.getContext().getAppType();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(ResManager.getResDrawableId(context,"icon"))
        .setTitle(ResManager.getResStringId(context,"app_name"))        
        .setItems(ResManager.getResArrayId(context,"dialog_exit"), new DialogInterface.OnClickListener() {            
            public void onClick(DialogInterface dialog, int whichButton) {                
                SinContext.getContext().getSoundMethods().soundMenuClick();
                // whichButton here is the list position, and it is also embedded in the referrer
                // campaign as exit_0 or exit_1.
                switch (whichButton) {
                case 0:
                    L.d("exit dialog open first option clicked");
                    
                    String appType = context.getString(ResManager.getResStringId(context, "app_type"));
                    String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));                       
                    
                    String url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                                                + "&app_package=" + context.getPackageName();                           
                    // Position 0 uses the market query for this app's own category, taken from
                    // getMarketQueryForCategory(appType).
                    url += "&promoQuery=" + SinContext.getContext().getMarketQueryForCategory(appType);
                    
                    // Decodes to "from=_game_abc&campaign=exit_0" for appType "game" and
                    // appShortName "abc"; this prefix differs from the catalog dialog's
                    // "from=game_abc".
                    url += "&referrer=from%3D_" + appType + "_" + appShortName + "%26campaign%3Dexit_" + whichButton; 
                    
                    NetUtils.openUrl(context, url);
                    Utils.sendRemoteMessageAsync(context, "exit_more_" + appType);
                    SinContext.trackEvent("promo", "exit_more_" + appType, "exit_more_" + appType);
                    break;
                case 1:                    
                    L.d("exit dialog open other games");
                    // appType, appShortName and url were declared in case 0; a switch block is one
                    // scope, so case 1 assigns them without redeclaring. Moving those declarations
                    // into braces would break this case.
                    appType = context.getString(ResManager.getResStringId(context, "app_type"));
                    appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));                       
                    
                    url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                                                + "&app_package=" + context.getPackageName();                           
                    // Position 1 uses SinContext's general market query instead of the
                    // category-specific one.
                    url += "&promoQuery=" + SinContext.getContext().getMarketQuery();
                    
                    url += "&referrer=from%3D_" + appType + "_" + appShortName + "%26campaign%3Dexit_" + whichButton; 
                    
                    NetUtils.openUrl(context, url);
                    Utils.sendRemoteMessageAsync(context, "exit_more");
                    SinContext.trackEvent("promo", "exit_more", "exit_more" + appType);
                    break;
                }
            }
        }).setNegativeButton(context.getString(ResManager.getResStringId(context, "lbl_quit")), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SinContext.getContext().getSoundMethods().soundClickNegative();
                // Quit finishes the given Activity, which is why this method takes an Activity
                // rather than a Context.
                context.finish();
            }
        }).setPositiveButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                
                SinContext.getContext().getSoundMethods().soundClickPositive();
                dialog.cancel();
            }
        });                
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }    

    /**
     * Overload where the caller supplies title, list labels, queries and app identifiers instead
     * of resource lookups. queries[0] and queries[1] feed list positions 0 and 1, so queries needs
     * at least two entries when options has two or more. Entries past the second only play the
     * menu sound.
     */
    public static void showExitDialog(final Activity context, final Handler handler, String appName, String[] options, final String[] queries, final String appShortName, final String appType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setIcon(ResManager.getResDrawableId(context,"icon"))
        .setTitle(appName)        
        .setItems(options, new DialogInterface.OnClickListener() {            
            public void onClick(DialogInterface dialog, int whichButton) {                
                SinContext.getContext().getSoundMethods().soundMenuClick();
                switch (whichButton) {
                case 0:
                    L.d("exit dialog open first option clicked");
                    
                    String url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                                                + "&app_package=" + context.getPackageName();                           
                    // Position 0's promo query comes straight from the caller's array, unencoded.
                    url += "&promoQuery=" + queries[0];
                    
                    url += "&referrer=from%3D_" + appType + "_" + appShortName + "%26campaign%3Dexit_" + whichButton; 
                    
                    NetUtils.openUrl(context, url);
                    Utils.sendRemoteMessageAsync(context, "exit_more_" + appType);
                    SinContext.trackEvent("promo", "exit_more_" + appType, "exit_more_" + appType);
                    break;
                case 1:                    
                    L.d("exit dialog open other games");
                    
                    // Reuses the url variable declared in case 0, within the shared switch scope.
                    url = SinContext.appsUrl + "?app_short_name=" + appShortName  + "&app_type=" + appType
                                                                + "&app_package=" + context.getPackageName();                           
                    // Position 1 uses the second caller-supplied query; the referrer below ends in
                    // exit_1.
                    url += "&promoQuery=" + queries[1];
                    
                    url += "&referrer=from%3D_" + appType + "_" + appShortName + "%26campaign%3Dexit_" + whichButton; 
                    
                    NetUtils.openUrl(context, url);
                    Utils.sendRemoteMessageAsync(context, "exit_more");
                    SinContext.trackEvent("promo", "exit_more", "exit_more" + appType);
                    break;
                }
            }
        }).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SinContext.getContext().getSoundMethods().soundClickNegative();
                // Finishing the activity is the only effect of Quit; the dialog's window closes
                // with it.
                context.finish();
            }
        }).setPositiveButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                
                SinContext.getContext().getSoundMethods().soundClickPositive();
                // Cancel closes only the dialog and leaves the activity running.
                dialog.cancel();
            }
        });                
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }   
}
