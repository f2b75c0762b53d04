/*
 * Receives progress reports through onProcess, with status taken from five constants, from 1
 * before execution through 5 for a cancelled finish.
 */
package net.calmera.bookend.sdk.api.data;

public interface Callback {
	public static final int STATUS_PRE_EXEC = 1;
	public static final int STATUS_EXECUTING = 2;
	public static final int STATUS_FINISH_OK = 3;
	public static final int STATUS_FINISH_ERROR = 4;
	public static final int STATUS_FINISH_CANCEL = 5;

	public void onProcess(int status, int type, String message, Object obj, Object arg);
}
