package com.taldetor.android.api.model;

import android.content.Context;

import com.taldetor.android.api.service.Server;

public class Session {

    /**
     * The possible states of the session.
     * 
     *
     */
    public static enum State {
        /** The session object has contacted the server and successfully logged in the user requested. */
        AUTHENTICATED,
        /** The session object is logging in the user specified on the server. */
        AUTHENTICATING,
        /** The session object is checking if the device with a specific id exists on the server. */
        DEVICE_KNOWN,
        /** The session object has found out that the device specified by the id does not exist on the server. For this reason a new
         * device entry is created on the server with the passed device id. */
        DEVICE_UNKNOWN,
        /** The session object has contacted the server and either the device was found or a new entry was created for it */
        DEVICE_VERIFIED,
        /** The session object encountered an error when trying to log in the user. */
        FAILED,
        /** Initial state, this is the state of the session when the object is just created. */
        INITIAL,
        /** The session object is in a state where requests can be issued to the server. */
        READY
    }

    /**
     * Shared instance; it is null until setSession is called by code in this package, and the
     * constructor never sets it.
     */
    private static Session session;

    private final Server _server;
    private final User user;

    private App game;
    private Device device;
    private Context androidContext;

    private State state;
    private String gameContext;
    
    public static Session getSession() {
        return session;
    }

    static void setSession(Session session) {
        Session.session = session;
    }

    public Session(Context androidContext, Server server) {
        this.androidContext = androidContext;
        this._server = server;
        // A new Device gets the same context, so device getters work right away.
        this.device = new Device();
        this.device.setAndroidContext(androidContext);

        user = new User();

        state = State.INITIAL;
    }

    public Server getServer() {
        return _server;
    }

    public User getUser() {
        return user;
    }

    /**
     * The session counts as authenticated only in state AUTHENTICATED, not in READY.
     */
    public boolean isAuthenticated() {
        return state.equals(State.AUTHENTICATED);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    /**
     * Changes only the session's context; the Device keeps the context it was given when built.
     */
    public void setAndroidContext(Context androidContext) {
        this.androidContext = androidContext;
    }

    public void setGameContext(String gameContext) {
        this.gameContext = gameContext;
    }
    
    public String getGameContext() {
        return this.gameContext;
    } 
    
    public void setDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
    
    public void setApp(App game) {
        this.game = game;
    }
    
    /**
     * Returns whatever was last passed to setApp.
     */
    public App getGame() {
        return this.game;
    }

}
