/*
 * Declares an empty Twitter type with no fields or methods.
 */
package com.taldetor.android.api.model;

public class Twitter {}
