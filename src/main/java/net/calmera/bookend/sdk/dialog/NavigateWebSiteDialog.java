package net.calmera.bookend.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.ApiCommon;

/**
 * Shows the sales navigation message of a content and opens its URL on OK.
 * Callers create it on worker threads, so show() builds and shows the dialog on the main looper.
 */
public class NavigateWebSiteDialog {

    private final Activity activity;
    private final int icon_id;
    private final String url;
    private final String message;

    public NavigateWebSiteDialog(Activity activity, int icon_id, String url, String message) {
        this.activity = activity;
        this.icon_id = icon_id;
        this.url = url;
        this.message = message;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                if (icon_id > 0) {
                    alert.setIcon(icon_id);
                }
                alert.setMessage(message);
                alert.setPositiveButton(activity.getString(R.string.be_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiCommon.openURL(activity, url);
                    }
                });
                alert.setNegativeButton(activity.getString(R.string.be_cancel), null);
                alert.create().show();
            }
        });
    }
}
