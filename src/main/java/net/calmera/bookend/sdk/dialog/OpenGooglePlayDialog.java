/*
 * The DialogType picks both the message text and the package whose store page opens. Nothing is
 * built in the constructor: the posted runnable builds the dialog, and only then do getMessage and
 * getPackageName read the activity's resources and the type. All fields are final and set once, so
 * show() can be called again and rebuilds the dialog each time.
 */
package net.calmera.bookend.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.ViewerType;
import net.calmera.bookend.sdk.util.BookendUtil;

/**
 * Asks the user to install or update an app and opens its store page on OK.
 * Callers create it on worker threads, so show() builds and shows the dialog on the main looper.
 */
public class OpenGooglePlayDialog {

    public enum DialogType {
        ADOBE_READER_INSTALL,
        PDF_VIEWER_INSTALL,
        PDF_VIEWER_UPDATE,
        EPUB_VIEWER_INSTALL,
        BOOEKDN_APP_UPDATE,
    }

    private final Activity activity;
    private final DialogType type;
    private final String app_name;
    private final DialogInterface.OnClickListener listener;

    /**
     * @param listener called after either button; may be null
     */
    public OpenGooglePlayDialog(Activity activity, DialogType type, String app_name, DialogInterface.OnClickListener listener) {
        this.activity = activity;
        this.type = type;
        // An empty name stops a null from being formatted into the messages as the text "null".
        this.app_name = (app_name == null) ? "" : app_name;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(getMessage());
                alert.setPositiveButton(activity.getString(R.string.be_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store is opened first, so the listener runs only after startActivity
                        // has been asked to show the page.
                        openStore(getPackageName());
                        if (listener != null) listener.onClick(dialog, which);
                    }
                });
                // Cancel takes the listener directly; with a null listener the button only
                // dismisses the dialog.
                alert.setNegativeButton(activity.getString(R.string.be_cancel), listener);
                alert.create().show();
            }
        });
    }

    private String getMessage() {
        switch (type) {
            case ADOBE_READER_INSTALL:
                return activity.getString(R.string.be_install_pdf_reader, app_name);
            case PDF_VIEWER_INSTALL:
                return activity.getString(R.string.be_install_pdf_viewer, app_name);
            case PDF_VIEWER_UPDATE:
                // This message takes no app name argument, unlike the other cases.
                return activity.getString(R.string.be_update_pdf_viewer);
            case EPUB_VIEWER_INSTALL:
                return activity.getString(R.string.be_install_epub_viewer, app_name);
            // The default case covers BOOEKDN_APP_UPDATE.
            default:
                return activity.getString(R.string.be_update_app, app_name);
        }
    }

    private String getPackageName() {
        switch (type) {
            case ADOBE_READER_INSTALL:
                return BookendUtil.getViewerPackageName(ViewerType.ADOBE_READER);
            case PDF_VIEWER_INSTALL:
            case PDF_VIEWER_UPDATE:
                return BookendUtil.getViewerPackageName(ViewerType.BOOKEND_PDF_VIEWER);
            case EPUB_VIEWER_INSTALL:
                return BookendUtil.getViewerPackageName(ViewerType.EPUB_VIEWER);
            default:
                // An update of the app itself opens the store page of the calling app's own
                // package.
                return activity.getPackageName();
        }
    }

    private void openStore(String package_name) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
        activity.startActivity(intent);
    }
}
