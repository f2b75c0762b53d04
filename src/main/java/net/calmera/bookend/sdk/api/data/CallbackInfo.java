package net.calmera.bookend.sdk.api.data;

/**
 * A progress callback with the caller's argument, which is passed back on every call.
 */
public class CallbackInfo {
	public int version = 1;

	public Callback callback;
	public Object callback_arg;
}
