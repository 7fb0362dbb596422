package com.taldetor.android.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts texts kept in local files with a pass phrase (password-based DES, fixed salt so the same text
 * gives the same result); the result is hex.
 */
public class StringEncrypter {

	/**
	 * Changing the salt or the iteration count changes every result, so texts encrypted earlier no
	 * longer match new results.
	 */
	private static final byte[] SALT = { 0x3a, 0x15, 0x7c, 0x42, 0x09, 0x6e, 0x51, 0x27 };
	private static final int ITERATIONS = 19;

	private final String passPhrase;

	public StringEncrypter(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	public String encrypt(String str) throws GeneralSecurityException {
		PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATIONS);
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec),
				new PBEParameterSpec(SALT, ITERATIONS));
		try {
			return toHex(cipher.doFinal(str.getBytes("UTF-8")));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lower-case digits per byte, high nibble first; & 0xf drops the sign bits, e.g.
			// (byte) 0xa7 gives "a7".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
