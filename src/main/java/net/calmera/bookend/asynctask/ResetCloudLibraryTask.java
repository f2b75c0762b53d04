/*
 * Asks the SDK to reset the cloud library behind a non-cancelable spinner. The SDK return code on
 * failure is mapped to a three-way result, and onPostExecute dismisses the dialog and then
 * notifies the listener.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.param.ResetCloudLibraryParam;
import net.calmera.bookendlib.Logput;

public class ResetCloudLibraryTask extends AsyncTask<Integer, Integer, ResetCloudLibraryTask.ResultListener.Type> {

  /**
   * リスナー
   * 
   */
  public interface ResultListener {
    public void onResult(ResetCloudLibraryTask task, Type ret, String error);

    public enum Type {
      OK,
      /**
       * Returned when the reset fails with SDK return code 101.
       */
      STIL_NOT_AVAILABE,
      ERROR
    }
  }

  private Activity mActivity;
  private ProgressDialog mProgressDialog;
  private ResultListener mResultListener;
  private String mErrorMessage;

  /**
   * コンストラクタ
   * 
   * @param activity
   *            親アクティビティ
   * @param listener
   *            リスナー
   */
  public ResetCloudLibraryTask(Activity activity, ResultListener listener) {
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
    mProgressDialog.setMessage(mActivity.getString(R.string.be_reset_cloudlib_title));
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * タスク開始（非同期処理）
   */
  @Override
  protected net.calmera.bookend.asynctask.ResetCloudLibraryTask.ResultListener.Type doInBackground(
      Integer... arg0) {
    try {
      // 蔵書ライブラリをリセットする．
      ResetCloudLibraryParam param = new ResetCloudLibraryParam();
      // If the call returns normally, control falls through to the OK return below.
      Bookend.ResetCloudLibrary(param);
    } catch (BookendException e) {
      Logput.e("ResetCloudLibraryTask.doInBackground", e);
      mErrorMessage = e.getErrorMessage();
      // Return code 101 gives STIL_NOT_AVAILABE, and any other code, e.g. 1, gives ERROR; in both
      // cases the SDK's error text goes to the listener.
      int retCode = e.getReturnCode();
      switch (retCode) {
        case 101:
          return ResultListener.Type.STIL_NOT_AVAILABE;
        default:
          return ResultListener.Type.ERROR;
      }
    }
    // Reached only when no BookendException was thrown, so mErrorMessage stays null on OK.
    return ResultListener.Type.OK;
  }

  /**
   * タスクの結果を返し，プログレスダイアログをクローズする．
   */
  @Override
  protected void onPostExecute(ResultListener.Type result) {

    try {
      super.onPostExecute(result);

      // A failure while dismissing is logged and swallowed, so the listener below is still called.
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

  }

}
