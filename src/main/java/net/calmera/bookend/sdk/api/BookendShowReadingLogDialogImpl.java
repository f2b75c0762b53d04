package net.calmera.bookend.sdk.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.ShowReadingLogDialogParam;
import net.calmera.bookend.sdk.prefs.Preferences;

/**
 * Asks the user once whether reading logs may be sent: Yes or No is stored as the reading-log
 * switch (setting 401) and the question is not asked again. Code 101 when the reading-log
 * function is off (setting 400) or the user has already answered. The dialog is posted to the
 * activity's main thread, so this may be called from any thread.
 */
public class BookendShowReadingLogDialogImpl {
    private static void checkParameter(ShowReadingLogDialogParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        if (param.activity == null)
            throw new BookendException(2, "Parameter error: activity is required.");
    }

    public static void exec(final ShowReadingLogDialogParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            final Preferences pref = Preferences.getInstance(appSetting.app_context);
            if (!appSetting.reading_log.enable || pref.getReadingLogConfirmed())
                throw new BookendException(101, "reading log confirmation is not required.");

            new Handler(param.activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(param.activity)
                            .setTitle(param.title)
                            .setMessage(param.message)
                            .setCancelable(false)
                            .setPositiveButton(param.yes_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    answer(pref, true);
                                }
                            })
                            .setNegativeButton(param.no_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    answer(pref, false);
                                }
                            })
                            .show();
                }
            });
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    private static void answer(Preferences pref, boolean send) {
        pref.setReadingLog(send);
        pref.setReadingLogConfirmed(true);
    }
}
