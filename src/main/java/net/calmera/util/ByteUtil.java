package net.calmera.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteUtil {

	/** len bytes of data from offset. */
	public static byte[] subByteArray(byte[] data, int offset, int len) {
		return Arrays.copyOfRange(data, offset, offset + len);
	}

	/** Whether both arrays hold the same bytes. */
	public static boolean compareByteArray(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static byte[] copyByteArray(byte[] data) {
		return data == null ? null : data.clone();
	}
}
