/*
 * Joins the items' toString values with commas and no spaces; an empty list gives an empty string.
 */
package net.calmera.bookend.sdk.util;

import java.util.List;

public class ArrayUtil {

	public static <T> String join(List<T> ary) {
		String result = "";
		boolean first = true;
		
		for(T item : ary) {
			
			if(!first)
				result += ",";
			first = false;
			
			result += item.toString();
		}
		
		return result;
	}
}
