package com.fenbezo.audioviewer.utils;

import android.util.Log;

/**
 * The Class MLog.
 */
public class MLog {

	/** The Constant VERBOSE. */
	public final static int VERBOSE = 0xA1;

	/** The Constant DEBUG. */
	public final static int DEBUG = VERBOSE + 1;

	/** The Constant INFO. */
	public final static int INFO = VERBOSE + 2;

	/** The Constant WARN. */
	public final static int WARN = VERBOSE + 3;

	/** The Constant ERROR. */
	public final static int ERROR = VERBOSE + 4;

	/** The log level. */
	public static int logLevel = VERBOSE;

	/** The enable log. */
	public static boolean enableLog = false;

	/**
	 * Verbose.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 */
	public static void v(String tag, String message) {
		// Levels rise from VERBOSE (0xA1 = 161) to ERROR (165). A message passes only when
		// enableLog is true and logLevel is at or below its level. With logLevel = WARN, for
		// example, only w and e print. Since enableLog starts false, nothing prints at any level
		// until it is set.
		if (enableLog && logLevel <= VERBOSE) {
			Log.v(tag, message);
		}
	}

	/**
	 * Verbose.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 * @param tr
	 *            the throwable
	 */
	public static void v(String tag, String message, Throwable tr) {
		// Each Throwable overload applies the same gate as its two-argument form.
		if (enableLog && logLevel <= VERBOSE) {
			Log.v(tag, message, tr);
		}
	}

	/**
	 * Debug.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 */
	public static void d(String tag, String message) {
		if (enableLog && logLevel <= DEBUG) {
			Log.d(tag, message);
		}
	}

	/**
	 * Debug.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 * @param tr
	 *            the throwable
	 */
	public static void d(String tag, String message, Throwable tr) {
		if (enableLog && logLevel <= DEBUG) {
			Log.d(tag, message, tr);
		}
	}

	/**
	 * Info.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 */
	public static void i(String tag, String message) {
		if (enableLog && logLevel <= INFO) {
			Log.i(tag, message);
		}
	}

	/**
	 * Info.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 * @param tr
	 *            the throwable
	 */
	public static void i(String tag, String message, Throwable tr) {
		if (enableLog && logLevel <= INFO) {
			Log.i(tag, message, tr);
		}
	}

	/**
	 * Warn.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 */
	public static void w(String tag, String message) {
		if (enableLog && logLevel <= WARN) {
			Log.w(tag, message);
		}

	}

	/**
	 * Warn.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 * @param tr
	 *            the throwable
	 */
	public static void w(String tag, String message, Throwable tr) {
		if (enableLog && logLevel <= WARN) {
			Log.w(tag, message, tr);
		}
	}

	/**
	 * Error.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 */
	public static void e(String tag, String message) {
		// ERROR is the top level, so with enableLog on errors print for any logLevel up to ERROR;
		// a logLevel above 165 silences every method.
		if (enableLog && logLevel <= ERROR) {
			Log.e(tag, message);
		}
	}

	/**
	 * Error.
	 * 
	 * @param tag
	 *            the tag
	 * @param message
	 *            the message
	 * @param tr
	 *            the throwable
	 */
	public static void e(String tag, String message, Throwable tr) {
		if (enableLog && logLevel <= ERROR) {
			Log.e(tag, message, tr);
		}
	}

}
