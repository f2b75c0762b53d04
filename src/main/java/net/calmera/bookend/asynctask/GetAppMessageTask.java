/*
 * Syncs app messages in the background and then queues dialogs about them onto the activity's main
 * thread. The sync runs only when app messages are enabled and the device is online; otherwise it
 * returns early and the task still reports OK. After syncing, it fetches the messages created
 * after a time captured just before the sync. It shows one summary dialog if any fetched message
 * has a priority other than 1, and one detail dialog for each priority-1 message. The activity is
 * shared between the worker thread and the posted runnables, and the error text is kept in a field
 * until onPostExecute hands it to the listener.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.List;

import net.calmera.bookend.R;
import net.calmera.bookend.activity.InfoListActivity;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.MessageInfo;
import net.calmera.bookend.sdk.api.param.GetAppMessageParam;
import net.calmera.bookend.sdk.api.param.SyncAppMessageParam;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

/**
 * Syncs app messages in the background and posts any resulting dialogs to the main thread.
 * On ERROR, listeners receive the library exception's error message.
 */
public class GetAppMessageTask extends AsyncTask<Integer, Integer, GetAppMessageTask.ResultListener.Type> {

    /**
     * The activity is read on the worker thread for settings and its main looper, and is also used
     * inside the posted runnables to build dialogs and start InfoListActivity.
     */
    private Activity mActivity;

    private GetAppMessageTask.ResultListener mResultListener;
    /**
     * Stays null unless doInBackground catches a BookendException, so an OK result always reaches
     * the listener with a null message.
     */
    private String mErrorMessage;

    public interface ResultListener {
        enum Type {
            OK,
            ERROR,
        }

        void onResult(GetAppMessageTask task, Type resultType, String errorMessage);
    }

    public GetAppMessageTask(Activity activity, GetAppMessageTask.ResultListener resultListener) {
        mActivity = activity;
        mResultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected GetAppMessageTask.ResultListener.Type doInBackground(Integer... params) {
        try {
            SyncAppMessage();

        } catch (BookendException e) {
            Logput.e("GetAppMessageTask", e);
            mErrorMessage = e.getErrorMessage();
            return ResultListener.Type.ERROR;

        }

        return ResultListener.Type.OK;
    }

    @Override
    protected void onPostExecute(ResultListener.Type resultType) {
        super.onPostExecute(resultType);

        // The listener is optional. With null, the task still syncs and queues its dialogs, but
        // nobody is told the outcome.
        if ( mResultListener != null ) {
            mResultListener.onResult(this, resultType, mErrorMessage);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    // お知らせの同期と表示
    private void SyncAppMessage() throws BookendException {
        // Both guards return quietly, so the caller cannot tell "skipped" from "synced" by the
        // result type.
        if (!CustomAppUtil.isEnableAppMessage(mActivity)) return;
        if ( ! Util.isOnline() ) return;        // ネットワークに接続できない場合は、以降の処理を行わない。
        // The UTC timestamp is taken before SyncAppMessage and then passed as created_after.
        String now = DateUtil.calendarToString(DateUtil.getNowUTC());

        Bookend.SyncAppMessage(new SyncAppMessageParam());

        GetAppMessageParam getparam = new GetAppMessageParam();
        getparam.sort_type = 2;
        getparam.created_after = now;
        List<MessageInfo> messageList = Bookend.GetAppMessage(getparam);
        // Stops at the first message whose priority is not 1. Priorities [1, 3, 1] give true and
        // one summary dialog. [1, 1] give false, leaving only the per-message detail dialogs.
        boolean bShow = false;
        for (MessageInfo info : messageList) {
            if (info.priority != 1) { // 優先度【1】以外のお知らせが存在しているか判定。
                bShow = true;
                break;
            }
        }
        if (bShow) {
            //普通のお便り
            Handler handler = new Handler(mActivity.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle(mActivity.getString(R.string.be_new_info_title));
                    builder.setMessage(mActivity.getString(R.string.be_new_info_body));
                    builder.setPositiveButton(mActivity.getString(R.string.be_new_info_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The positive button opens the full message list. The
                                    // negative button has a null listener and only closes the
                                    // dialog.
                                    Intent intent = new Intent(mActivity, InfoListActivity.class);
                                    mActivity.startActivity(intent);
                                }
                            });
                    builder.setNegativeButton(mActivity.getString(R.string.be_new_info_cancel), null);
                    builder.show();
                }
            });

        }
        // Each priority-1 message gets its own posted Runnable, so three such messages queue three
        // detail dialogs behind the summary dialog. The loop variable is final so the anonymous
        // Runnable can capture it.
        for (final MessageInfo showMessageInfo : messageList) {
            if (showMessageInfo.priority == 1) { // 【1】は自動でダイアログを表示
                Handler handler = new Handler(mActivity.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InfoListActivity.showDetailDialog(mActivity, showMessageInfo);
                    }
                });
            }
        }

    }
}
