/*
 * Defines the string keys for navigation entries and reads and writes values under them in the
 * Bundle fetched from Taldetor.getInstance() when the controller is built. putNavigation and
 * putSerializable store values under a key, and getNavigation casts them back to a list of
 * Navigation. Because the Bundle is shared, a value put through one controller is visible to every
 * other controller and to Taldetor.
 */
package com.taldetor.android.api.ui;

import android.os.Bundle;

import com.taldetor.android.api.model.Taldetor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wraps the Bundle held by the Taldetor singleton, so every instance reads and writes the same
 * shared map rather than a copy of its own.
 */
public class NavigationController {
		
	/**
	 * The Bundle is keyed by these string values, not by the constant names, so two constants with
	 * equal strings would overwrite each other's entries.
	 */
	public static final String KEY_TALDETOR_ACTIVITY_CLASS = "taldetorActivityClass";
	public static final String KEY_DEFAULT_ACTIVITY_CALLBACK = "defaultActivityCallback";
	public static final String KEY_USER_PROFILE_ACTIVITY_CLASS = "userprofileActivityClass";
	
	public static final String KEY_INVITE_FRIENDS_ACTIVITY_HANDLER = "inviteFriendsActivityHandler";	
	public static final String KEY_INVITE_FIRENDS_ACTIVITY_CLASS = "invitefriendsActivityClass";	
	
	public static final String KEY_LEADERBOARD_ACTIVITY_CLASS = "leaderboardActivityClass";
	
	public static final String KEY_APP_ACTIVITY_CLASS = "appActivityClass";
	
	public static final String KEY_MARKET_ACTIVITY_CLASS = "marketActivityClass";
	
	public static final String KEY_ACHIEVEMENT_ACTIVITY_CLASS = "achievementActivityClass";
	public static final String KEY_ACHIEVEMENT_ACTIVITY_CALLBACK = "achievmentActivityCallback";
	
	public static final String KEY_GAMES_PLAYED_ACTIVITY_CLASS = "gamesplayedActivityClass";
	
	public static final String KEY_STARTUP_ACTIVITY_CLASS = "startupActivityClass";
	public static final String KEY_STARTUP_ACTIVITY_CALLBACK = "startupActivityCallback";	
	
	public static final String KEY_PROFILES_ACTIVITY_CLASS = "profileActivityClass";
	public static final String KEY_ADD_PROFILE_ACTIVITY_CLASS = "addProfileActivityClass";
	
	public static final String KEY_PROFILE_SETTINGS_ACTIVITY_CLASS = "settingsActivityClass";
	public static final String KEY_SETTINGS_ACTIVITY_CALLBACK = "settingsActivityCallback";
	
	
	/**
	 * Stays null only until the constructor assigns the Taldetor bundle.
	 */
	private Bundle bundle = null;
	
	
	public NavigationController() {
		Taldetor taldetor = Taldetor.getInstance();
		
		// Writes through this reference land in the Taldetor bundle, so values put here are seen
		// by anything else holding that bundle.
		bundle = taldetor.getBundle();
		
		// Runs after the bundle is assigned, so an override of init can already read and write
		// entries.
		this.init();
	}
	
	public void init() {
		
	}
	
	public Bundle getBundle() {
		return bundle;
	}
	
	/**
	 * ArrayList is Serializable, so the list is stored as a single Bundle value under the key.
	 */
	public void putNavigation(String key, ArrayList<Navigation> navigations) {
		bundle.putSerializable(key, navigations);
	}
	
	public void putSerializable(String key, Serializable value) {
		bundle.putSerializable(key, value);
	}
	
	/**
	 * An absent key gives null. A non-list value under the key throws ClassCastException here. The
	 * element type is not checked, so a list of other objects only fails later, when an element is
	 * read as Navigation.
	 */
	public ArrayList<Navigation> getNavigation(String key) {
		return (ArrayList<Navigation>) bundle.getSerializable(key);
	}
	
}
