/*
 * Converts between strings and nullable Booleans, keeping null as null in both directions.
 */
package net.calmera.bookend.sdk.util;

public class BoolUtil {

	static public String QUATED_FLASE = "'false'";
	static public String QUATED_TRUE  = "'true'";
	
	public static Boolean strToBool(String str) {
		
		if(str == null)
			return null;
		
		Boolean result = null;
		
		// Case-insensitive; any other text, such as yes, gives null rather than false.
		if(str.compareToIgnoreCase("true") == 0)
			result = true;
		else if(str.compareToIgnoreCase("false") == 0)
			result = false;
		
		return result;
	}
	
	public static String boolToStr(Boolean val) {
		
		if(val == null)
			return null;
		
		return val == true ? "true" : "false";
	}
}
