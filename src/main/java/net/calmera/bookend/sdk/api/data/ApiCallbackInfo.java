package net.calmera.bookend.sdk.api.data;

/**
 * Bundles a caller's callback with its argument and reports outcomes through it, always passing
 * callback_arg back as the last parameter; callback must be set before any call.
 */
public class ApiCallbackInfo {
    public int version = 1;

    public ApiCallback callback;
    public Object callback_arg;

    public void callCallback(int status, String msg) {
        callCallback(status, msg, null);
    }

    public void callCallback(int status, String msg, Object obj) {
        callback.onResult(status, msg, obj, callback_arg);
    }

    public void callCallbackOK() {
        callCallbackOK(null);
    }

    public void callCallbackOK(Object obj) {
        // Success reports status 0 with no message; errors report 1, with the throwable supplying
        // the message and also passed as the object.
        callback.onResult(0, null, obj, callback_arg);
    }

    public void callCallbackCancel() {
        callCallbackCancel(null);
    }

    public void callCallbackCancel(Object obj) {
        callback.onResult(Callback.STATUS_FINISH_CANCEL, null, obj, callback_arg);
    }

    public void callCallbackErrorWithThrowable(Throwable tr) {
        callback.onResult(1, tr.getMessage(), tr, callback_arg);
    }
}
