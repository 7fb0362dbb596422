/*
 * Keeps a shared, static registry of social network providers and lets callers find one by
 * identifier string or by exact class. The static initAll, updateAll and syncAll methods pass a
 * user and its JSON to the onUserInit, onUserUpdate or onUserSync hook of each registered
 * provider, in list order. Subclasses supply the identifier, and its dot-separated parts also give
 * the provider's name and version.
 */
package com.taldetor.android.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SocialProvider implements MessageReceiverInterface {

    // ------------- Static Section -------------

    private static List providers = null;

    /**
     * Matches identifiers without regard to case and returns the first match. Returns null when
     * nothing matches, including when identifier is null, since equalsIgnoreCase(null) is false.
     */
    public static SocialProvider getSocialProviderForIdentifier(String identifier){
        for(Object obj: SocialProvider.getSupportedProviders()){
            SocialProvider provider = (SocialProvider) obj;
            if(provider.getIdentifier().equalsIgnoreCase(identifier)) return provider;
        }
        return null;
    }

    /**
     * Creates the list on first use and then returns that same mutable list, so anything added to
     * it is seen by every lookup and fan-out method.
     */
    public static List getSupportedProviders(){
        if(providers == null) {
            providers = new ArrayList();
        }
        return providers;
    }

    /**
     * Uses exact class equality, so a subclass of a registered provider's class does not count as
     * supported.
     */
    public static boolean isSupported(Class clss) {
        for(Object obj: SocialProvider.getSupportedProviders()){
            SocialProvider provider = (SocialProvider) obj;
            if (provider.getClass().equals(clss)) return true;
        }
        return false;
    }

    /**
     * The base onUserInit throws on a null user or JSON, so such input stops the loop at the first
     * provider.
     */
    public static void initAll(User user, JSONObject jobj) {
        for(Object obj: SocialProvider.getSupportedProviders()){
            SocialProvider provider = (SocialProvider) obj;
            provider.onUserInit(user, jobj);
        }
    }

    static void updateAll(User user, JSONObject jobj) {
        for(Object obj: SocialProvider.getSupportedProviders()){
            SocialProvider provider = (SocialProvider) obj;
            provider.onUserUpdate(user, jobj);
        }
    }

    static void syncAll(User user, JSONObject jobj) {
        for(Object obj: SocialProvider.getSupportedProviders()){
            SocialProvider provider = (SocialProvider) obj;
            provider.onUserSync(user, jobj);
        }
    }

    //* ------------- Object Section ------------

    public SocialProvider(){
    }

    @Override
    public String getReceiverType(){
        return this.getIdentifier();
    }

    public abstract String getIdentifier();

    /**
     * Takes the second dot-separated part, so "a.twitter.v2" gives "twitter"; fewer than two dots
     * throws ArrayIndexOutOfBoundsException.
     */
    public final String getName() {
        return getIdentifier().split("\\.")[1];
    }

    /**
     * Drops the first character of the third part, so "a.twitter.v2" gives 2; a non-numeric
     * remainder throws NumberFormatException.
     */
    public final Integer getVersion() {
        return new Integer(getIdentifier().split("\\.")[2].substring(1));
    }

    public void putTokens(User user, String token, String tokenSecret, String uid) {
        // Rejects a null in any of the four arguments before it touches them.
        if(user==null || token==null || tokenSecret==null || uid==null) throw new IllegalArgumentException();

        JSONObject data = new JSONObject();
        try {
            data.put("token", token);
            data.put("token_secret", tokenSecret);
            data.put("uid", uid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void onUserInit(User user, JSONObject jobj) {
        if(user==null || jobj==null) throw new IllegalArgumentException();
    }

    protected void onUserUpdate(User user, JSONObject jobj) {
    }

    protected void onUserSync(User user, JSONObject jobj) {
    }

    public abstract Class getProviderClass();

    protected String getProviderId(){
        return getIdentifier();
    }

    protected String getProviderName(){
        return getName();
    }
}
