/*
 * Fetches the store list through the SDK behind a non-cancelable spinner. A single store is opened
 * directly through StoreUtil. Several stores are saved in BookendAppSetting, and StoreListActivity
 * is started. An empty list or any exception ends as ERROR with its message, and onPostExecute
 * dismisses the dialog and then notifies the listener.
 */
package net.calmera.bookend.asynctask;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.List;

import net.calmera.bookend.BookendAppSetting;
import net.calmera.bookend.R;
import net.calmera.bookend.activity.BookendActivity;
import net.calmera.bookend.activity.StoreListActivity;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.data.StoreInfo;
import net.calmera.bookend.util.StoreUtil;
import net.calmera.bookendlib.Logput;

public class OpenStoreListTask extends AsyncTask<Integer, Integer, OpenStoreListTask.ResultListener.Type> {

  /**
   * ResultListener
   *
   * 処理完了を通知するリスナー．
   */
  @SuppressWarnings("unused")
  public interface ResultListener {
    /**
     * 処理が完了した際に通知する．
     * 
     * @param task
     *            処理を行った{@link OpenStoreListTask}
     * @param type
     *            処理状態
     * @param errorMessage
     *            エラーメッセージ
     */
    public void onResult(OpenStoreListTask task, Type type, String errorMessage);

    public enum Type {
      OK,
      CANCEL,
      ERROR
    }
  }

  private BookendActivity mActivity;
  private ProgressDialog mProgressDialog;
  private String mErrorMessage;
  private ResultListener mResultListener;

  public OpenStoreListTask(BookendActivity activity, ResultListener listener) {
    this.mActivity = activity;
    this.mResultListener = listener;
  }

  /**
   * タスク開始前にダイアログを表示
   */
  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    mProgressDialog = new ProgressDialog(mActivity);
    mProgressDialog.setIcon(R.drawable.icon);
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgressDialog.setMessage(mActivity
        .getApplicationContext()
        .getString(R.string.get_store));
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * タスク開始（非同期処理）
   */
  @Override
  protected net.calmera.bookend.asynctask.OpenStoreListTask.ResultListener.Type doInBackground(
      Integer... arg0) {
    try {
      List<StoreInfo> storeList = Bookend.GetStoreList();
      // An empty list throws, so the listener receives ERROR with "store data not found.".
      if (storeList.size() == 0) {
        throw new Exception("store data not found.");
      } else if (storeList.size() == 1) {
        StoreUtil.openStore(mActivity.getApplicationContext(), storeList.get(0));
      } else {
        // 複数ある場合はストアリストを含んで次へ
        BookendAppSetting.getInstance().storeList = storeList;
        openStoreListActivity();
      }
      return ResultListener.Type.OK;
    } catch (Exception ex) {
      Logput.e("open store list error", ex);
      mErrorMessage = ex.getMessage();
      return ResultListener.Type.ERROR;
    }
  }

  /**
   * タスクの結果を返し，プログレスダイアログをクローズする．
   */
  @Override
  protected void onPostExecute(ResultListener.Type result) {
    try {
      super.onPostExecute(result);

      // Dismissal failures are logged and swallowed, so the listener call below still happens.
      mProgressDialog.dismiss();
    } catch (Throwable ignore) {
      Logput.e("Ignored exception.", ignore);
    }

    if (mResultListener != null) {
      mResultListener.onResult(this, result, mErrorMessage);
    }
  }

  /**
   * プログレス表示を更新する．
   */
  @Override
  protected void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);

    mProgressDialog.setProgress(progress[0]);
  }

  /**
   * ストアリスト画面を開く
   */
  private void openStoreListActivity() {
    Intent intent = new Intent(mActivity.getApplicationContext(),
        StoreListActivity.class);
    // The intent is started from the application context rather than an Activity, which on Android
    // requires FLAG_ACTIVITY_NEW_TASK.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mActivity.getApplicationContext().startActivity(intent);

  }
}
