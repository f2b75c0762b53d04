package net.calmera.bookend.sdk.util;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil {

	/** Separator between a record group's tag and its fields' names in server replies ("ContentsNew/Title"). */
	public static final String TAG_SEPARATOR = "/";

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** Whether the string is a whole decimal number. */
	public static boolean isInteger(String str) {
		return isNotEmpty(str) && str.matches("[+-]?\\d+");
	}

	/** "512 B", "1.5 KB", "2.0 MB"... in units of 1024. */
	public static String humanReadableByteCount(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	/** The field name without its record group's tag: "ContentsNew/Title" gives "Title". */
	public static String removeParentTagName(String name) {
		return name.substring(name.lastIndexOf(TAG_SEPARATOR) + 1);
	}
}
