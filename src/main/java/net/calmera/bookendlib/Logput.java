package net.calmera.bookendlib;

import android.util.Log;

/**
 * The app's logger: one tag for every part, printed to logcat.
 */
public class Logput {

	private static final String TAG = "Bookend";

	/** Whether the log goes to logcat; callers skip costly log output when it is off. */
	public static boolean isLogcat = true;

	public static void v(String msg) {
		if (isLogcat) Log.v(TAG, String.valueOf(msg));
	}

	public static void v(String msg, Throwable tr) {
		if (isLogcat) Log.v(TAG, String.valueOf(msg), tr);
	}

	public static void d(String msg) {
		if (isLogcat) Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		if (isLogcat) Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String msg, Throwable tr) {
		if (isLogcat) Log.i(TAG, String.valueOf(msg), tr);
	}

	public static void w(String msg, Throwable tr) {
		if (isLogcat) Log.w(TAG, String.valueOf(msg), tr);
	}

	public static void e(String msg) {
		if (isLogcat) Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		if (isLogcat) Log.e(TAG, String.valueOf(msg), tr);
	}
}
