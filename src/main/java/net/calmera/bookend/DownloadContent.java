/*
 * Runs a content download from a MainActivity. start shows a DownloadContentDialog. On a DOWNLOAD
 * result, its listener runs a DownloadContentTask on the AsyncTask thread pool, and the task's
 * listener then refreshes the bookshelf, opens the content, or both. Errors raised while building
 * the dialog, sent back by the dialog or returned by the task all end in the activity's error
 * dialog. Both listeners hold the activity so each step can call back into it.
 */
package net.calmera.bookend;

import android.os.AsyncTask;

import net.calmera.bookend.activity.MainActivity;
import net.calmera.bookend.asynctask.DownloadContentTask;
import net.calmera.bookend.dialog.DownloadContentDialog;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;
import net.calmera.bookendlib.Logput;

/**
 * コンテンツダウンロードのための機能を提供するクラス。
 */
public class DownloadContent {

    // 各メソッド・クラスはstaticとして使用してください

    /**
     * コンテンツダウンロード処理を開始する。
     * ユーザに選択を促すダイアログを表示し、選択終了後にコンテンツダウンロード処理を開始する。
     *
     * @param activity コンテンツダウンロード処理の場所
     * @param downloadContentInfo ダウンロードコンテンツの情報
     */
    public static void start(final MainActivity activity, DownloadContentInfo downloadContentInfo) {

        // The DownloadContentDialog constructor can throw BookendException, and in that case no
        // dialog is shown.
        try {
            DownloadContentDialog dialog =
                    new DownloadContentDialog(activity, downloadContentInfo,
                            new DownloadContentDialogResultListner(activity));

            dialog.show();
        } catch (BookendException e) {
            Logput.e("download error", e);
            activity.showErrorDialog(e.getErrorMessage());
        }
    }

    //ネスト
    //**********************************************************************************************

    /**
     * DownloadContentDialog.OnResultListner
     */
    private static class DownloadContentDialogResultListner implements DownloadContentDialog.OnResultListener {
        private MainActivity mActivity;

        public DownloadContentDialogResultListner(MainActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onResult(ResultType resultType, DownloadContentInfo downloadContentInfo, String errorMsg) {
            switch (resultType) {
                case DOWNLOAD:
                    // The open, temporary and trial flags are copied from the download info into
                    // the task listener, because they decide what happens once the download
                    // finishes.
                    DownloadContentTask task
                            = new DownloadContentTask(
                            mActivity,
                            new AsyncTaskResultListenerImpl(
                                    mActivity,
                                    downloadContentInfo.open,
                                    downloadContentInfo.temporary,
                                    downloadContentInfo.trial));
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the default serial queue.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,downloadContentInfo);
                    break;
                // Result types other than DOWNLOAD and ERROR fall through the switch and do
                // nothing.
                case ERROR:
                    mActivity.showErrorDialog(errorMsg);
                    break;
            }
        }
    }

    /**
     * Receives the download task's outcome and uses the three flags captured at construction to
     * choose the follow-up.
     */
    private static class AsyncTaskResultListenerImpl implements DownloadContentTask.ResultListener {
        private MainActivity mActivity;
        private boolean mOpen = false;
        private boolean mTemporary = false;
        private boolean mTrial =false;

        public AsyncTaskResultListenerImpl(MainActivity activity, boolean open, boolean temporary, boolean trial) {
            mActivity = activity;
            mOpen = open;
            mTemporary = temporary;
            mTrial = trial;
        }

        @Override
        public void onResult(AsyncTask task, Type type, ContentInfo contentInfo, String errorMsg) {
            switch (type) {
                case OK:
                    // The bookshelf is refreshed only for a kept download, meaning one that is
                    // neither temporary nor trial.
                    if (!mTemporary && !mTrial) {
                        mActivity.updateBookshelf(true);
                    }
                    // For example, open=false with temporary=true gives no shelf refresh and opens
                    // the viewer; open=true with neither flag refreshes the shelf and then opens;
                    // all flags false only refreshes the shelf.
                    if (mOpen || mTemporary || mTrial) {
                        mActivity.viewContent(mActivity, contentInfo, mTemporary, mTrial);
                    }
                    break;
                case ERROR:
                    mActivity.showErrorDialog(errorMsg);
                    break;
            }
        }
    }
}
