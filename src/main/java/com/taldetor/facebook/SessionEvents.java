package com.taldetor.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide hub for login and logout events. Listeners are added from any thread and the events
 * are delivered on the caller's thread, each to a snapshot of the listeners.
 */
public class SessionEvents {

	/**
	 * Copy-on-write lists: each delivery loops over a snapshot, so a listener may remove itself
	 * while it is called, as UploadAuthListener does.
	 */
	private static final List<AuthListener> mAuthListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final List<LogoutListener> mLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		// There is no duplicate check: a listener added twice is called twice and has to be
		// removed twice.
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		// Removing a listener that was never added, or null, does nothing.
		mAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	/** Drops every auth and logout listener, the shared one of FacebookLoginManager included. */
	public static void removeAll() {
		mAuthListeners.clear();
		mLogoutListeners.clear();
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
