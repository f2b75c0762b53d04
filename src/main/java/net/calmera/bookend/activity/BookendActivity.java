/*
 * Shows dialogs, forwards lifecycle and permission events to the Bookend SDK, and starts cloud
 * library and content viewing tasks. The public show methods send messages to mBaseHandler. The
 * handler packs the title, message and flags into a Bundle and calls showDialog. onCreateDialog
 * reads that Bundle and builds the matching AlertDialog through createDialog. Reset and change
 * dialogs report the pressed button to whichever listener the last showResetDialog or
 * showChangeDialog call stored. onResume and onPause call Bookend.ResumeApp and Bookend.PauseApp,
 * and a failure there can end in an error dialog whose OK finishes the activity; openCloudLibrary
 * and viewContent run SDK tasks on the AsyncTask thread pool and handle their results in
 * callbacks.
 */
package net.calmera.bookend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.BookendAppSetting;
import net.calmera.bookend.R;
import net.calmera.bookend.asynctask.DownloadFromCloudLibraryTask;
import net.calmera.bookend.asynctask.DownloadFromCloudLibraryTaskManager;
import net.calmera.bookend.asynctask.OpenCloudLibraryTask;
import net.calmera.bookend.sdk.ContentType;
import net.calmera.bookend.sdk.SettingCode;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.GetSettingParam;
import net.calmera.bookend.sdk.api.param.RequestPermissionResultParam;
import net.calmera.bookend.sdk.api.param.ResumeAppParam;
import net.calmera.bookend.sdk.asynctask.StartViewContentTask;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

public class BookendActivity extends Activity {

    /**
     * These ids are passed to showDialog, one per dialog kind. The activity keeps a separate
     * cached dialog for each id until removeDialog is called for that id.
     */
    public static final int DIALOG_ID_ERROR = 0;
    public static final int DIALOG_ID_RESET = 9;
    public static final int DIALOG_ID_LIBRARYCHANGE = 13;
    /**
     * Bundle keys under which mBaseHandler passes dialog text and flags to onCreateDialog.
     */
    private static String KEY_TITLE = "title";
    private static String KEY_MESSAGE = "message";
    private static String KEY_FINISH_APP = "finish_app";
    private static String KEY_RESULT_LISTENER = "result_listener";

    /**
     * Receives the button a reset or change dialog was closed with. The callback runs inside the
     * click handler, before the dialog is removed.
     */
    public interface DialogResultListener {
        public enum Result {
            OK, CANCEL
        }

        void onResult(Result result);
    }

    /**
     * A no-argument Handler is bound to the Looper of the thread that creates it, here the
     * activity's UI thread. So showDialog runs on the UI thread even when a show method is called
     * from a background thread.
     */
    protected Handler mBaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Each case turns msg.obj, the message text, into dialog arguments, and unknown
                // codes are ignored. Any exception is logged, so it does not escape the message
                // loop.
                switch (msg.what) {
                    case HandlerMessage.SHOW_ERROR: {
                        Bundle args = new Bundle();
                        args.putString(KEY_TITLE, "ERROR");
                        args.putString(KEY_MESSAGE, (String) msg.obj);
                        args.putBoolean(KEY_FINISH_APP, false);
                        showDialog(DIALOG_ID_ERROR, args);
                    }
                    break;

                    case HandlerMessage.SHOW_ERROR_WITH_FINISH_APP: {
                        Bundle args = new Bundle();
                        args.putString(KEY_TITLE, "ERROR");
                        args.putString(KEY_MESSAGE, (String) msg.obj);
                        // Same as SHOW_ERROR, except that pressing OK also finishes the activity.
                        args.putBoolean(KEY_FINISH_APP, true);
                        showDialog(DIALOG_ID_ERROR, args);
                    }
                    break;

                    case HandlerMessage.SHOW_RESET_DIALOG: {
                        Bundle args = new Bundle();
                        // Reset and change dialogs take their titles from string resources and
                        // carry no finish flag.
                        args.putString(KEY_TITLE, BookendActivity.this.getString(R.string.be_reset_cloudlib_title));
                        args.putString(KEY_MESSAGE, (String) msg.obj);
                        showDialog(DIALOG_ID_RESET, args);
                    }
                    break;

                    case HandlerMessage.SHOW_CHANGE_DIALOG: {
                        Bundle args = new Bundle();
                        args.putString(KEY_TITLE, BookendActivity.this.getString(R.string.be_change_cloudlib_title));
                        args.putString(KEY_MESSAGE, (String) msg.obj);
                        showDialog(DIALOG_ID_LIBRARYCHANGE, args);
                    }
                    break;

                    default:
                        break;
                }
            } catch (Throwable tr) {
                Logput.e("handleMessage", tr);
            }
        }
    };

    /**
     * Each field holds only the listener from the most recent showResetDialog or showChangeDialog
     * call. A second call before the first dialog is answered replaces the listener, and the
     * button then reports to the newer one.
     */
    private DialogResultListener mResetDialogResultListener = null;
    private DialogResultListener mChangeDialogResultListener = null;

    /**
     * Can be called off the UI thread, because the dialog itself is shown when mBaseHandler
     * handles the message.
     */
    public void showErrorDialog(String errorString) {
        mBaseHandler.sendMessage(mBaseHandler.obtainMessage(HandlerMessage.SHOW_ERROR, errorString));
    }

    public void showErrorDialogWithFinishApp(String errorString) {
        mBaseHandler.sendMessage(mBaseHandler.obtainMessage(HandlerMessage.SHOW_ERROR_WITH_FINISH_APP, errorString));
    }

    public void showResetDialog(String message, DialogResultListener listener) {
        // The listener is stored before the message is sent, so it is already in place when a
        // button of the dialog fires.
        mResetDialogResultListener = listener;
        mBaseHandler.sendMessage(mBaseHandler.obtainMessage(HandlerMessage.SHOW_RESET_DIALOG, message));
    }

    public void showChangeDialog(String message, DialogResultListener listener) {
        mChangeDialogResultListener = listener;
        mBaseHandler.sendMessage(mBaseHandler.obtainMessage(HandlerMessage.SHOW_CHANGE_DIALOG, message));
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Resume is forwarded only after app setup has set initOK; before that the SDK is not
            // called on resume.
            if (BookendAppSetting.getInstance().initOK) {
                // Bookend.ResumeApp runs on a new background thread on each resume, so onResume
                // returns without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ResumeAppParam param = new ResumeAppParam();
                            param.activity = BookendActivity.this;
                            Bookend.ResumeApp(param);
                        } catch (Throwable tr) {
                            Logput.e("onResume", tr);
                            // Posted back to the handler's thread; the throwable's message becomes
                            // the text of an error dialog that finishes the activity on OK.
                            mBaseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialogWithFinishApp(tr.getMessage());
                                }
                            });
                        }
                    }
                }).start();
            }
        } catch (Throwable tr) {
            Logput.e("onResume", tr);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Unlike ResumeApp, PauseApp runs on the calling UI thread on every pause, with no
            // initOK check.
            Bookend.PauseApp();
        } catch (BookendException e) {
            // Only a BookendException produces the finish-app dialog; any other failure is just
            // logged.
            Logput.e("onPause", e);
            showErrorDialogWithFinishApp(e.getMessage());
        } catch (Throwable tr) {
            Logput.e("onPause", tr);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable tr) {
            Logput.e("onConfigurationChanged", tr);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        Logput.i("onRequestPermissionsResult: " +
                requestCode + ", " + Arrays.toString(permissions) + ", " +
                Arrays.toString(grantResults)
        );

        try {
            RequestPermissionResultParam param = new RequestPermissionResultParam();
            param.requestCode = requestCode;
            param.permissions = permissions;
            param.grantResults = grantResults;

            // The request code and both arrays go to the SDK unchanged, and an SDK error is only
            // logged.
            Bookend.RequestPermissionResult(param);
        } catch (BookendException e) {
            Logput.e("onRequestPermissionsResult", e);
        }
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;

        try {
            // args is the Bundle built in mBaseHandler. If it is null, this call throws and the
            // catch falls back to the default implementation.
            String title = args.getString(KEY_TITLE);
            String message = args.getString(KEY_MESSAGE);

            switch (id) {
                case DIALOG_ID_ERROR:
                    // getBoolean yields false when the key is absent.
                    result =
                            createErrorDialog(
                                    id, title, message, args.getBoolean(KEY_FINISH_APP)
                            );
                    break;

                case DIALOG_ID_RESET:
                    result = createResetDialog(id, title, message);
                    break;
                case DIALOG_ID_LIBRARYCHANGE:
                    result = createChangeDialog(id, title, message);
                    break;

                default:
                    // Any id other than the three dialog ids goes to the default implementation.
                    result = super.onCreateDialog(id, args);
                    break;
            }
        } catch (Throwable tr) {
            Logput.e("onCreateDialog", tr);
            result = super.onCreateDialog(id, args);
        }

        return result;
    }

    private Dialog createErrorDialog(
            final int id, String title, String message, final boolean finishApp
    ) {
        // html is false, so the message is shown as plain text.
        AlertDialog.Builder builder = createDialog(this, false, title, message);

        builder.setPositiveButton(
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Removing the cached dialog makes the next showDialog for this id
                            // call onCreateDialog again, so a later error shows its own message
                            // rather than this one.
                            removeDialog(id);
                            if (finishApp) {
                                BookendActivity.this.finish();
                            }
                        } catch (Throwable tr) {
                            Logput.e("AlertDialog.Builder.onClick", tr);
                        }
                    }
                }
        );

        return builder.create();
    }

    /**
     * Either button notifies the listener, then removes the dialog cached under its id, so the next
     * request builds it with its own message. A null listener still lets either button close the
     * dialog.
     */
    private Dialog createResetDialog(final int id, String title, String message) {
        AlertDialog.Builder builder = createDialog(this, false, title, message);

        builder.setPositiveButton(
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The listener is read at click time, not when the dialog is built, so
                            // it is whichever one showResetDialog stored last.
                            if (mResetDialogResultListener != null) {
                                mResetDialogResultListener.onResult(DialogResultListener.Result.OK);
                            }
                            removeDialog(id);
                        } catch (Throwable tr) {
                            Logput.e("AlertDialog.Builder.onClick", tr);
                        }
                    }
                }
        );

        builder.setNegativeButton(
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which
                    ) {
                        try {
                            if (mResetDialogResultListener != null) {
                                mResetDialogResultListener.onResult(
                                        DialogResultListener.Result.CANCEL
                                );
                            }
                            removeDialog(id);
                        } catch (Throwable tr) {
                            Logput.e("AlertDialog.Builder.onClick", tr);
                        }
                    }
                }
        );

        return builder.create();
    }

    /**
     * Works like createResetDialog, but reports to mChangeDialogResultListener.
     */
    private Dialog createChangeDialog(final int id, String title, String message) {
        AlertDialog.Builder builder = createDialog(this, false, title, message);

        builder.setPositiveButton(
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (mChangeDialogResultListener != null) {
                                mChangeDialogResultListener
                                        .onResult(DialogResultListener.Result.OK);
                            }
                            removeDialog(id);
                        } catch (Throwable tr) {
                            Logput.e("AlertDialog.Builder.onClick", tr);
                        }
                    }
                }
        );

        builder.setNegativeButton(
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which
                    ) {
                        try {
                            if (mChangeDialogResultListener != null) {
                                mChangeDialogResultListener.onResult(
                                        DialogResultListener.Result.CANCEL
                                );
                            }
                            removeDialog(id);
                        } catch (Throwable tr) {
                            Logput.e("AlertDialog.Builder.onClick", tr);
                        }
                    }
                }
        );

        return builder.create();
    }

    /**
     * Builds a dialog builder from the alert layout with the app icon; callers add their buttons
     * and then call create.
     */
    private AlertDialog.Builder createDialog(Activity activity, boolean html, String title, String message) {
        View v = LayoutInflater.from(activity).inflate(R.layout.alert, null);
        TextView tv = (TextView) v.findViewById(R.id.alert_message);
        // With html set, the message is parsed as HTML and its web URLs become links; otherwise
        // the text is shown as is. Every caller here passes false.
        if (html) {
            tv.setAutoLinkMask(Linkify.WEB_URLS);
            tv.setText(Html.fromHtml(message));
        } else {
            tv.setText(message);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.icon);
        // The title is left unset when StringUtil.isEmpty reports it empty.
        if (!StringUtil.isEmpty(title)) {
            builder.setTitle(title);
        }
        // The dialog is not cancelable, so the back key cannot close it. A button press is needed,
        // and that press is what runs the listeners and removeDialog.
        builder.setCancelable(false);
        builder.setView(v);

        return builder;
    }

    protected void updateDownloadFromCloudLibraryResultListener(
            DownloadFromCloudLibraryTask.ResultListener listener) {
        // The manager is a single shared instance, so the listener set here replaces any listener
        // set earlier by another caller.
        DownloadFromCloudLibraryTaskManager manager = DownloadFromCloudLibraryTaskManager.getInstance();
        manager.setResultListener(listener);
    }


    /**
     * クラウド蔵書情報を作成します。
     */
    public void openCloudLibrary(int intervalMinute, final boolean open) {
        OpenCloudLibraryTask task = new OpenCloudLibraryTask(this, new OpenCloudLibraryTask.ResultListener() {
            @Override
            public void onResult(OpenCloudLibraryTask task, Type type, String errorString) {
                try {
                    switch (type) {
                        case OK:
                            //Web本棚リロード
                            BookendAppSetting.getInstance().isBookShelfDurty = true;
                            // Marking the shelf dirty records that it needs reloading, and a
                            // WebBookShelfActivity also refreshes right away.
                            if (BookendActivity.this instanceof WebBookShelfActivity)
                                ((WebBookShelfActivity) BookendActivity.this).updateBookshelf();
                            break;

                        case ERROR:
                            // errorString is shown in an error dialog that does not finish the
                            // activity.
                            showErrorDialog(errorString);
                            break;
                    }
                } catch (Throwable tr) {
                    Logput.e("OpenCloudLibraryTask.onResult", tr);
                }
            }
        });
        // The interval and the open flag are handed to the task before it is started.
        task.setSyncCloudLibraryInterval(intervalMinute);
        task.setOpenCloudLibraryActivity(open);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void openCloudLibrary() {
        // Defaults are an interval of 300 (5 * 60) and open set to true; the web view's reload
        // button passes 60 and false instead.
        openCloudLibrary(5 * 60, true);
    }

    /**
     * コンテンツを表示します。
     */
    public void viewContent(final MainActivity mainActivity, final ContentInfo contentInfo, boolean temporary, boolean trial) {
        StartViewContentTask task = new StartViewContentTask(this, contentInfo, new StartViewContentTask.ResultListener() {
                    @Override
                    public void onResult(StartViewContentTask task, StartViewContentTask.ResultListener.Type type, String errorString) {
                        try {
                            switch (type) {
                                case OK:
                                    // After a successful start, the VIEW_CONTENT setting is read
                                    // from the SDK, and only a value of 1 records the download id.
                                    GetSettingParam param = new GetSettingParam(SettingCode.VIEW_CONTENT);
                                    if (Bookend.GetSetting(param).getValueByInt().intValue() == 1) {
                                        saveViewingContentDownloadId(contentInfo, temporary, trial);
                                    }
                                    break;

                                case ERROR:
                                    // On failure, the given MainActivity's bookshelf is refreshed
                                    // with true before the error dialog appears; mainActivity is
                                    // used only on this path.
                                    mainActivity.updateBookshelf(true);
                                    showErrorDialog(errorString);
                                    break;
                            }
                        } catch (Throwable tr) {
                            Logput.e("StartViewContentTask.onResult", tr);
                        }

                    }
                }
        );
        task.setTemporary(temporary);
        task.setTrial(trial);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * コンテンツを表示します。
     */
    public void viewContent(final MainActivity mainActivity, final ContentInfo contentInfo) {
        // Viewed as neither temporary nor trial, so the download id can be saved.
        viewContent(mainActivity, contentInfo, false, false);
    }

    /**
     * ダウンロードIDを保存します。
     */
    private void saveViewingContentDownloadId(ContentInfo contentInfo, boolean temporary, boolean trial) {
        // A temporary view never records a download id.
        if (temporary) {
            return;
        }

        // Content of type SHUNET_INT or KRSHUNET_INT is skipped as well; every other type has its
        // download_id stored through BookendAppPref.
        if (contentInfo.file_type != ContentType.SHUNET_INT && contentInfo.file_type != ContentType.KRSHUNET_INT) {
            BookendAppPref.getInstance(this).setViewingContentDownloadId(contentInfo.download_id);
        }
    }
}
