/*
 * Checks for a newer app version in three steps. exec validates its input on the caller's thread
 * and starts a worker thread. The worker runs getNewerVersion, which does the network work, and
 * posts the result to the main looper. There, either the callback gets STATUS_NO_UPDATE or
 * showUpdateDialog runs, and its buttons deliver the final status. exec returns before any of this
 * finishes, so the caller learns the outcome only through callback_info.
 */
package net.calmera.bookend.sdk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.param.CheckUpdateParam;
import net.calmera.bookend.sdk.server.api.GetVersion;
import net.calmera.bookend.sdk.util.CallbackUtil;
import net.calmera.bookend.sdk.util.NetworkUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookendlib.Logput;

/**
 * Asks the server (GetVersion) for the latest app version, off the UI thread, and reports on the
 * UI thread through the callback's status:
 * 1 no update needed (also when offline or the server cannot answer, so the app still starts),
 * 4 an update exists and the user went on without it,
 * 5 the user went to the update page (the app ends),
 * 6 a forced update whose page could not be opened (message; the app ends).
 * A forced update offers no way on but the update page.
 */
public class BookendCheckUpdateImpl {
    public static final int STATUS_NO_UPDATE = 1;
    public static final int STATUS_UPDATE_SKIPPED = 4;
    public static final int STATUS_UPDATE_OPENED = 5;
    public static final int STATUS_ERROR = 6;

    /**
     * All three inputs are checked before the thread starts, so a missing activity or callback
     * fails at once with code 2 instead of failing later on the UI thread.
     */
    private static void checkParameter(CheckUpdateParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        if (param.callback_info == null)
            throw new BookendException(2, "Parameter error: callback_info is required.");
        if (param.activity == null)
            throw new BookendException(2, "Parameter error: activity is required.");
    }

    /**
     * Only parameter, init or thread-start failures surface as exceptions here; everything after
     * the thread starts is reported through the callback.
     */
    public static void exec(final CheckUpdateParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            // The version request does network I/O, which Android does not allow on the main
            // thread, so it runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final GetVersion.Response resp = getNewerVersion();
                    // Dialogs must be built on the UI thread, so both outcomes are posted to the
                    // main looper whatever thread called exec.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // null covers being offline, a failed request, an empty server
                            // version, and a server version that is not newer.
                            if (resp == null)
                                CallbackUtil.call(param.callback_info, STATUS_NO_UPDATE);
                            else
                                showUpdateDialog(param.activity, param.callback_info, resp);
                        }
                    });
                }
            }).start();
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    /**
     * The server's answer when it names a version newer than this app's, else null.
     */
    private static GetVersion.Response getNewerVersion() {
        AppSetting appSetting = AppSetting.getInstance();
        // When offline, no request is attempted and the app carries on as if no update existed.
        if (!NetworkUtil.isConnected(appSetting.app_context))
            return null;
        try {
            GetVersion.Response resp = ApiCommon.getVersion();
            String local_ver = Util.getAppVer(appSetting.app_context);
            // A negative result is taken to mean the local version is older; equal or newer
            // versions fall through to null.
            if (StringUtil.isNotEmpty(resp.version) && Util.compareVersionString(local_ver, resp.version) < 0)
                return resp;
        } catch (Exception e) {
            // Any failure is logged and turned into "no update", so a broken server never blocks
            // the app from starting.
            Logput.w("CheckUpdate: version check skipped", e);
        }
        return null;
    }

    private static void showUpdateDialog(final Activity activity, final CallbackInfo callback_info, final GetVersion.Response resp) {
        AppSetting appSetting = AppSetting.getInstance();
        // Boolean.TRUE.equals treats a null forceUpdate as not forced.
        final boolean force = Boolean.TRUE.equals(resp.forceUpdate);
        // Not cancelable, so the dialog can only be left through a button, and every button
        // reports a status.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(appSetting.app_name)
                .setCancelable(false)
                .setPositiveButton(activity.getString(force ? R.string.be_ok : R.string.be_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    ApiCommon.openURL(activity, getUpdateURL(activity, resp));
                                    // STATUS_UPDATE_OPENED is reported only when openURL returned
                                    // without throwing.
                                    CallbackUtil.call(callback_info, STATUS_UPDATE_OPENED);
                                } catch (Exception e) {
                                    Logput.e("CheckUpdate: open update page", e);
                                    // On failure a forced update reports STATUS_ERROR with the
                                    // exception message, while an optional one reports
                                    // STATUS_UPDATE_SKIPPED so the app can continue.
                                    CallbackUtil.call(callback_info, force ? STATUS_ERROR : STATUS_UPDATE_SKIPPED, 0, e.getMessage());
                                }
                            }
                        });
        // A forced update gets no negative button, leaving the update page as the only choice.
        if (force) {
            builder.setMessage(activity.getString(R.string.be_update_required));
        } else {
            builder.setMessage(activity.getString(R.string.be_new_version_available, resp.version));
            builder.setNegativeButton(activity.getString(R.string.be_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CallbackUtil.call(callback_info, STATUS_UPDATE_SKIPPED);
                }
            });
        }
        builder.show();
    }

    private static String getUpdateURL(Activity activity, GetVersion.Response resp) {
        if (StringUtil.isNotEmpty(resp.referURL))
            return resp.referURL;
        if (StringUtil.isNotEmpty(resp.downloadURL))
            return resp.downloadURL;
        return "market://details?id=" + activity.getPackageName();
    }
}
