/*
 * Hashes a password to the hex string that is sent instead of it, so the same input always gives
 * the same 32 characters.
 */
package com.Utility.lib;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password digest sent to the server in place of the password: the lower-case hex MD5 of the
 * password's UTF-8 bytes. The server stores and compares this digest.
 */
public class PasswordUtil {

	/** Lower-case hex MD5 of the UTF-8 bytes of password (32 characters); null gives "". */
	public static String encrypt(String password) {
		if (password == null)
			return "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The high nibble comes first, then the low one. Masking with 0xf drops sign
				// extension, so byte -1 (0xFF) gives "ff" and 0x0A gives "0a", keeping leading
				// zeros.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
