package de.zaldevex.telco.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits of the UTF-8 bytes of a string.
 */
public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getMD5HexAscii(String s) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			hex[2 * i] = HEX[(digest[i] >> 4) & 0xf];
			hex[2 * i + 1] = HEX[digest[i] & 0xf];
		}
		return new String(hex);
	}

	/**
	 * @return true if s already is a digest as {@link #getMD5HexAscii(String)} writes it
	 */
	public static boolean isMD5String(String s) {
		return s != null && s.matches("[0-9a-f]{32}");
	}
}
