/*
 * Forwards progress reports to the callback held in a CallbackInfo. Every public method calls one
 * private helper and passes it a fixed status constant and progress value. The finishing calls
 * pass 100 for success and -1 for error or cancel, and only the executing variant can carry a data
 * object.
 */
package net.calmera.bookend.sdk.util;

import net.calmera.bookend.sdk.api.data.Callback;
import net.calmera.bookend.sdk.api.data.CallbackInfo;

public class CallbackUtil {

	/**
	 * コールバックを呼ぶ.
	 * @param callback_info
	 * @param process_state
	 * @param progress
	 * @param message
	 * @param data
	 */
	private static void _call(CallbackInfo callback_info, int process_state, int progress, String message, Object data) {
		// A null CallbackInfo or a null callback turns every call into a no-op, so callers may
		// pass null when nobody listens. The callback_arg is handed back as the last argument.
		if (callback_info != null && callback_info.callback != null) {
			callback_info.callback.onProcess(process_state, progress, message, data, callback_info.callback_arg);
		}
	}

	/**
	 * This is a bare status report, with progress 0, no message and no data.
	 */
	public static void call(CallbackInfo callback_info, int process_state) {
		_call(callback_info, process_state, 0, null, null);
	}
	public static void call(CallbackInfo callback_info, int process_state, int progress, String message) {
		_call(callback_info, process_state, progress, message, null);
	}

	public static void callPreExec(CallbackInfo callback_info, String message) {
		_call(callback_info, Callback.STATUS_PRE_EXEC, 0, message, null);
	}

	public static void callExecuting(CallbackInfo callback_info, int progress, String message) {
		_call(callback_info, Callback.STATUS_EXECUTING, progress, message, null);
	}
	public static void callExecuting(CallbackInfo callback_info, int progress, String message, Object data) {
		_call(callback_info, Callback.STATUS_EXECUTING, progress, message, data);
	}

	/**
	 * Progress is fixed at 100 on success, while the error and cancel variants below pass -1.
	 */
	public static void callFinishOK(CallbackInfo callback_info, String message) {
		_call(callback_info, Callback.STATUS_FINISH_OK, 100, message, null);
	}

	public static void callFinishError(CallbackInfo callback_info, String message) {
		_call(callback_info, Callback.STATUS_FINISH_ERROR, -1, message, null);
	}

	public static void callFinishCancel(CallbackInfo callback_info, String message) {
		_call(callback_info, Callback.STATUS_FINISH_CANCEL, -1, message, null);
	}
}
