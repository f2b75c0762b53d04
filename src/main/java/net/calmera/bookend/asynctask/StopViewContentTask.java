/*
 * Stops content viewing through the SDK's StopViewContent, passing it the parent activity, on a
 * background thread without a dialog. It reports OK or ERROR to the listener, and the SDK return
 * code 100 also counts as OK.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.StopViewContentParam;
import net.calmera.bookendlib.Logput;

/**
 * コンテンツ閲覧停止タスク
 * 
 */
@SuppressWarnings("unused")
public class StopViewContentTask extends AsyncTask<ContentInfo, Integer, StopViewContentTask.ResultListener.Type> {

  /**
   * ResultListener
   *
   * 処理完了を通知するリスナー．
   */
  @SuppressWarnings("unused")
  public interface ResultListener {
    public void onResult(StopViewContentTask task, Type type, String errorMessage);

    public enum Type {
      OK,
      ERROR
    }
  }

  private Activity mActivity;
  private String mErrorMessage;
  private ResultListener mResultListener;

  /**
   * コンストラクタ
   * 
   * @param activity
   *            親アクティビティ
   * @param listener
   *            リスナー
   */
  public StopViewContentTask(Activity activity, ResultListener listener) {
    this.mActivity = activity;
    this.mResultListener = listener;
  }

  /**
   * タスク開始前処理
   */
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  /**
   * タスク開始（非同期処理）
   */
  @Override
  protected net.calmera.bookend.asynctask.StopViewContentTask.ResultListener.Type doInBackground(
      ContentInfo... params) {
    try {
      // 再生を終了する．
      StopViewContentParam param = new StopViewContentParam();
      // The SDK receives the activity supplied at construction, so the task must be built with the
      // activity doing the viewing.
      param.activity = mActivity;
      Bookend.StopViewContent(param);
      return ResultListener.Type.OK;
    } catch (BookendException e) {
      // Return code 100 is treated as success: nothing is logged, and mErrorMessage stays null.
      if (e.getReturnCode() == 100) {
        // 戻り値100の場合は成功とみなす．
        return ResultListener.Type.OK;
      }
      Logput.e("stop view content error", e);
      // Any other return code, e.g. 1, gives ERROR with the SDK's error text for the listener.
      mErrorMessage = e.getErrorMessage();
      return ResultListener.Type.ERROR;
    }
  }

  /**
   * 終了処理
   */
  @Override
  protected void onPostExecute(ResultListener.Type result) {
    super.onPostExecute(result);

    // A null listener is allowed; the result is then simply dropped.
    if (mResultListener != null) {
      mResultListener.onResult(this, result, mErrorMessage);
    }
  }

  /**
   * 進行状況の更新を行う．
   */
  @Override
  protected void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);
  }
}
