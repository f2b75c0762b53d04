/*
 * Sends a code and a name to the SDK's RegistCode on a background thread, with no dialog. It keeps
 * the returned RegistCodeResult for getResult and reports OK or ERROR to the listener. setCode and
 * setName must be called before execute, because doInBackground reads them only once it is
 * running.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.RegistCodeParam;
import net.calmera.bookend.sdk.api.data.RegistCodeResult;
import net.calmera.bookendlib.Logput;

public class RegistCodeTask extends AsyncTask<Integer, Integer, RegistCodeTask.ResultListener.Type> {

  /**
   * リスナー
   * 
   */
  public interface ResultListener {
    public void onResult(RegistCodeTask task, Type ret, String error);

    public enum Type {
      OK,
      ERROR
    }
  }

  private Activity mActivity;
  private ResultListener mResultListener;
  private String mErrorMessage;
  private String mCode;
  private String mName;
  /**
   * Set only when RegistCode returns normally; after an ERROR result, getResult gives whatever the
   * field already held, which is null for a fresh task.
   */
  private RegistCodeResult mResult;

  /**
   * コンストラクタ
   * 
   * @param activity
   *            親アクティビティクラス
   * @param listener
   *            リスナー
   */
  public RegistCodeTask(Activity activity, ResultListener listener) {
    this.mActivity = activity;
    this.mResultListener = listener;
  }

  /**
   * コードの設定
   * 
   * @param code
   *            コード
   */
  public void setCode(String code) {
    this.mCode = code;
  }

  /**
   * 名の設定
   * 
   * @param name
   *            名
   */
  public void setName(String name) {
    this.mName = name;
  }

  /**
   * 登録の結果を取得
   * 
   * @return 結果
   */
  public RegistCodeResult getResult() {
    return this.mResult;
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
  protected net.calmera.bookend.asynctask.RegistCodeTask.ResultListener.Type doInBackground(
      Integer... args) {
    try {
      // 入力コードを登録する．
      RegistCodeParam param = new RegistCodeParam();
      param.code = this.mCode;
      param.name = this.mName;
      // Only BookendException is caught here; its own error text, not getMessage, becomes the
      // message passed to the listener.
      this.mResult = Bookend.RegistCode(param);
      return ResultListener.Type.OK;
    } catch (BookendException e) {
      Logput.e("RegistCodeTask", e);
      mErrorMessage = e.getErrorMessage();
      return ResultListener.Type.ERROR;
    }
  }

  /**
   * タスクの結果を返す．
   */
  @Override
  protected void onPostExecute(ResultListener.Type result) {
    super.onPostExecute(result);

    // A null listener is allowed; the result then stays available only through getResult.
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
