/*
 * Declares an empty public class with no fields or methods.
 */
package com.taldetor.android.api.model;

public class GameHandler {
}
