/*
 * Describes a byte array only by its length, such as "(binary data: 3 bytes)", or as "null".
 */
package net.calmera.bookend.sdk.util;

public class ByteUtil {

	public static String toString(byte[] data) {
		
		String result = "null";
		if(data != null) {
			result = "(binary data: " + data.length + " bytes)";
		}
		
		return result;
	}
}
