package com.taldetor.facebook;

/**
 * A SessionListener alerts the implementer of session state changes. The
 * implementer can use this as a callback notice if, a on-going session becomes
 * valid or invalid.
 *
 */
public interface FacebookSessionListener {
    
    /**
     * Called when session status change and is connected.
     */
    void onSessionValid();
    
    /**
     * Called when there is no session or the current session has expired.
     */
    void onSessionInvalid();  
}
