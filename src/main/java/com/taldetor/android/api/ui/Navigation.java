package com.taldetor.android.api.ui;

import java.io.Serializable;

/**
 * Entry of a navigation list kept by NavigationController in the Taldetor bundle; Serializable so
 * the list can be stored with Bundle.putSerializable.
 */
public class Navigation implements Serializable {
}
