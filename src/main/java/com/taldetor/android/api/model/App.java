package com.taldetor.android.api.model;

/**
 * The game a Session runs for: its id on the server and its Android package.
 */
public class App {

    private final String identifier;
    private final String appPackage;

    /**
     * Neither value is checked; a null appID gives a null identifier.
     */
    public App(String appID, String appPackage) {
        this.identifier = appID;
        this.appPackage = appPackage;
    }

    /**
     * The game id used in request paths ("/service/games/<id>/..."); may be null.
     */
    public String getIdentifier() {
        return identifier;
    }

}
