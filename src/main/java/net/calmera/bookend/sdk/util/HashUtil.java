/*
 * Computes the MD5 digest of a byte array, turning a missing MD5 provider into an unchecked
 * IllegalStateException.
 */
package net.calmera.bookend.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes.
 */
public class HashUtil {

	public static byte[] getMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
