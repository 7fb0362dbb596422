/*
 * Single no-argument callback that implementers use to react to a change.
 */
package com.taldetor.android.api;

public interface TaldetorListener {
	public void onChange();
}
