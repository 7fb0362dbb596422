/*
 * String keys for version, phone model, stack trace, package, additional data and token fields,
 * each equal to its own constant name; the class holds nothing else.
 */
package com.galvonor.rat.util;

public class Constants
{
	
	public static final String ANDROID_VERSION 			= "ANDROID_VERSION";
	public static final String APPLICATION_VERSION	 	= "APPLICATION_VERSION";
	public static final String PHONE_MODEL 				= "PHONE_MODEL";
	public static final String APPLICATION_STACKTRACE   = "APPLICATION_STACKTRACE";
	public static final String APPLICATION_PACKAGE 		= "APPLICATION_PACKAGE";
	public static final String ADDITIONAL_DATA 			= "ADDITIONAL_DATA";
	public static final String SECURITY_TOKEN			= "SECURITY_TOKEN";
}
