package com.taldetor.android.api;

/**
 * 
 * Taldetor Scopes used to create custom keys for static properties mapping.
 * <ul>
 * <li>TALDETOR - global scope over Taldetor SDK</li>
 * <li>APPLICATION - scope is based on the application instance</li>
 * <li>PROFILE - scope is based on the application specific Profile</li>
 * </ul>
 * 
 *
 */
public enum TaldetorScopes{
	/**
	 * Each value selects a different key prefix from getAppKey, so the same key name stores
	 * separately per scope.
	 */
	TALDETOR, 
	APPLICATION,
	PROFILE	
}
