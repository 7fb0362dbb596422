/*
 * SoundMethods whose methods all do nothing; SinContext starts with it, so sound calls are no-ops
 * until setSoundMethods supplies another.
 */
package com.taldetor.android;

public class SoundAdapter implements SoundMethods {

	public void soundClickPositive() {
		
	}

	public void soundClickNegative() {
		
	}

	public void soundMenuOpen() {
		
	}

	public void soundMenuClick() {
		
	}

}
