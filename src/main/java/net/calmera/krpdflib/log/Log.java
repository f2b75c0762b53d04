package net.calmera.krpdflib.log;

/**
 * Debug log of the PDF library (off unless enabled).
 */
public class Log {

	private static final String TAG = "krpdflib";

	private static boolean _enable = false;

	public static boolean isEnable()
	{
		return _enable;
	}

	public static void i(String msg)
	{
		android.util.Log.i(TAG, msg);
	}
}
