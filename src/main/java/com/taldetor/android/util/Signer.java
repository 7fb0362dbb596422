package com.taldetor.android.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a text with a secret (HMAC-SHA1, lower-case hex): the same text and secret always give the same
 * file-name-safe signature, used as the cache/download file name of a URL.
 */
public class Signer {

	private final SecretKeySpec key;

	public Signer(String secret) {
		key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
	}

	public String getSignature(String text) {
		try {
			// A new Mac for each call, so one Signer can be shared between threads without sharing
			// Mac state.
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			// HMAC-SHA1 gives 20 bytes, so a signature is always 40 hex characters.
			return StringEncrypter.toHex(mac.doFinal(text.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
