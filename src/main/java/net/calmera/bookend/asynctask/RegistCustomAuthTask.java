/*
 * Completes custom-app authentication by calling RegistCustomAuthIDEnd. The background thread then
 * blocks on a one-shot CountDownLatch until the SDK's ApiCallback fires. The callback maps its
 * return code to OK, CANCELED or ERROR in mRet and releases the latch, so doInBackground can
 * return that value. onPostExecute dismisses the non-cancelable spinner and passes the result and
 * any message to the listener.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.data.ApiCallback;
import net.calmera.bookend.sdk.api.data.ApiCallbackInfo;
import net.calmera.bookend.sdk.api.data.CustomAuthInfo;
import net.calmera.bookend.sdk.api.param.RegistCustomAuthIDEndParam;
import net.calmera.bookendlib.Logput;

/**
 * 
 * カスタムアプリ認証を実行するためのタスク
 * 
 */
public class RegistCustomAuthTask extends AsyncTask<Integer, Integer, RegistCustomAuthTask.ResultListener.Type> {

  /**
   * リスナ
   */
  public interface ResultListener {
    public void onResult(RegistCustomAuthTask task, Type ret, String message);

    public enum Type {
      OK,
      ERROR,
      CANCELED
    }
  }

  private Activity mActivity;
  private ProgressDialog mProgressDialog;
  private String mErrorMessage;
  private CustomAuthInfo mInfo;
  /**
   * Written by the callback and read by doInBackground after await; the latch ensures the read
   * sees the callback's write.
   */
  private ResultListener.Type mRet;
  private ResultListener mResultListener;
  /**
   * Count of 1: a single countDown from the callback releases await; await has no timeout, so the
   * background thread waits until the callback arrives.
   */
  private CountDownLatch mLatch = new CountDownLatch(1);

  /**
   * コンストラクタ
   * 
   * @param activity
   *            アクティビティ
   * @param info
   *            認証情報
   * @param listener
   *            リスナー
   */
  public RegistCustomAuthTask(Activity activity, CustomAuthInfo info, ResultListener listener) {
    this.mActivity = activity;
    this.mInfo = info;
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
    mProgressDialog.setMessage(mActivity.getString(R.string.processing));
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * タスク開始（非同期処理）
   */
  @Override
  protected net.calmera.bookend.asynctask.RegistCustomAuthTask.ResultListener.Type doInBackground(
      Integer... cloudLibraryTypes) {
    try {
      // 認証の完了処理を行い，コールバックの結果を待つ．
      mRet = ResultListener.Type.OK;
      RegistCustomAuthIDEndParam param = new RegistCustomAuthIDEndParam();
      param.info = mInfo;
      param.activity = mActivity;
      param.api_callback_info = new ApiCallbackInfo();
      param.api_callback_info.callback = new ApiCallback() {
        @Override
        public void onResult(int retCode, String msg, Object obj, Object arg) {
          switch (retCode) {
            case 0: // 正常終了
              break;
            // Codes 5 and 102 both count as a cancel and leave mErrorMessage unset; any other
            // non-zero code, e.g. 7, gives ERROR with the callback's msg.
            case 5: // キャンセル扱い
              mRet = ResultListener.Type.CANCELED;
              break;
            case 102: // キャンセル扱い
              mRet = ResultListener.Type.CANCELED;
              break;
            default:
              mRet = ResultListener.Type.ERROR;
              mErrorMessage = msg;
              break;
          }
          // countDown is called after mRet and mErrorMessage are set, so the waiting thread always
          // sees the final values.
          mLatch.countDown();
        }
      };
      Bookend.RegistCustomAuthIDEnd(param);
      mLatch.await();
      return mRet;
    } catch (Throwable ex) {
      Logput.e("RegistCustomAuthTask error", ex);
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

      // Dismissal failures are logged and swallowed, so the listener is still notified.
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
}
