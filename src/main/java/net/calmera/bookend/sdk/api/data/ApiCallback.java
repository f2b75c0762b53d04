package net.calmera.bookend.sdk.api.data;

/**
 * Result callback of an API run through ApiCallbackInfo: status 0 is success, 1 an error (obj then
 * holds the Throwable), 5 a cancel; arg is the caller's callback_arg.
 */
public interface ApiCallback {
	public void onResult(int status, String message, Object obj, Object arg);
}
