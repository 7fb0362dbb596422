/*
 * Sound hooks for menu and click feedback, installed on SinContext through setSoundMethods.
 */
package com.taldetor.android;

public interface SoundMethods {
	void soundMenuOpen();
	void soundMenuClick();
	void soundClickPositive();
	void soundClickNegative();
	
}
