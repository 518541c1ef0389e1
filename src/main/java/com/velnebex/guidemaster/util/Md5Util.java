/*
 * Returns the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters, or null if
 * hashing throws, which includes a null input.
 */
package com.velnebex.guidemaster.util;

import java.security.MessageDigest;

public final class Md5Util {
	public static String md5(String toEncodeString) {
		MessageDigest md;
		String result = null;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] newbt = md.digest(toEncodeString.getBytes("UTF-8"));
			int i;
			String stmp = "";
			for (int n = 0; n < newbt.length; n++) {
				i = (int) newbt[n] & 0xff;

				String itos = Integer.toHexString(i);

				// Pads a single hex digit so every byte gives two characters; for example 0x0a
				// becomes "0a", not "a".
				if (itos.length() == 1) {
					stmp = stmp + "0" + itos;
				} else {
					stmp = stmp + itos;
				}
			}
			result = stmp.toLowerCase();
		} catch (Exception e1) {
		}
		return result;
	}

}
