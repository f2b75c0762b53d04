/*
 * Runs the cloud-library opening flow off the UI thread behind a horizontal progress dialog, then
 * reports OK or ERROR to the listener. doInBackground branches on Util.getCloudLibrarytype(). For
 * type 1 it syncs if a library is registered, and otherwise either registers the stored authorized
 * e-mail and syncs, or opens the registration form. For type 2 it syncs if registered, and
 * otherwise hands authentication to the SDK. syncCloudLibrary and registAuthorizedEmail publish
 * ProgressInfo values, which onProgressUpdate turns into dialog text and bar position on the UI
 * thread. Any exception becomes ERROR, with its message passed on by onPostExecute after the
 * dialog is dismissed.
 */
package net.calmera.bookend.asynctask;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.R;
import net.calmera.bookend.activity.BookendActivity;
import net.calmera.bookend.activity.CloudLibaryWebViewActivity;
import net.calmera.bookend.activity.RegistFormActivity;
import net.calmera.bookend.activity.WebBookShelfActivity;
import net.calmera.bookend.sdk.CloudLibraryType;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.Callback;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.SyncDataInfo;
import net.calmera.bookend.sdk.api.param.RegistAuthIDAtOneTimeParam;
import net.calmera.bookend.sdk.api.param.RegistCustomAuthIDStartParam;
import net.calmera.bookend.sdk.api.param.SyncWithCloudLibraryParam;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

/**
 * OpenCloudLibraryTaskクラス
 *
 */
public class OpenCloudLibraryTask extends AsyncTask<Integer, OpenCloudLibraryTask.ProgressInfo, OpenCloudLibraryTask.ResultListener.Type> {

  /**
   * ResultListenerクラス
   *
   * 処理完了を通知するリスナー．
   */
  @SuppressWarnings("unused")
  public interface ResultListener {
    /**
     * 処理が完了した際に通知する．
     * 
     * @param task
     *            処理を行った{@link OpenCloudLibraryTask}
     * @param type
     *            処理状態
     * @param errorMessage
     *            エラーメッセージ
     */
    public void onResult(OpenCloudLibraryTask task, Type type, String errorMessage);

    /**
     * doInBackground in this task returns only OK or ERROR.
     */
    public enum Type {
      OK,
      CANCEL,
      ERROR
    }
  }

  /**
   * Each value selects the dialog message shown by onProgressUpdate; CHECKING matches the text
   * that onPreExecute shows first.
   */
  protected enum ProgressStatus {
    CHECKING, // 確認開始
    REGISTERING, // 登録開始
    SYNCING // 一覧取得開始
  }

  /**
   * One progress report handed from the background to the UI thread; progress is -1 when no bar
   * position is known, and syncDataInfo is null when there are no counts to show.
   */
  public class ProgressInfo {
    ProgressStatus status;
    int progress;
    SyncDataInfo syncDataInfo;

    public ProgressInfo(ProgressStatus status, int progress, SyncDataInfo syncDataInfo) {
      this.status = status;
      this.progress = progress;
      this.syncDataInfo = syncDataInfo;
    }
  }

  private BookendActivity mActivity;
  private ProgressDialog mProgressDialog;
  private String mErrorMessage;
  private ResultListener mResultListener;
  private boolean mOpenCloudLibraryActivity;
  private int mSyncCloudLibraryInterval;

  /**
   * コンストラクタ
   * 
   * @param activity
   *            カスタムアプリの{@link BookendActivity}
   * @param listener
   *            {@link ResultListener}
   */
  public OpenCloudLibraryTask(BookendActivity activity, ResultListener listener) {
    this.mActivity = activity;
    this.mResultListener = listener;
    // Defaults: time_interval of 300 seconds is sent with each sync, and the shelf screen opens
    // after a successful sync; both setters must run before execute, since only doInBackground
    // reads these fields.
    this.mSyncCloudLibraryInterval = 300;
    this.mOpenCloudLibraryActivity = true;
  }

  /**
   * 一覧の取得を行う間隔
   * 
   * @param interval
   *            Secondsで指定（デフォルト300）
   */
  public void setSyncCloudLibraryInterval(int interval) {
    this.mSyncCloudLibraryInterval = interval;
  }

  /**
   * 蔵書一覧画面を起動するか
   * 
   * @param open
   *            起動する場合true（デフォルトtrue）
   */
  public void setOpenCloudLibraryActivity(boolean open) {
    this.mOpenCloudLibraryActivity = open;
  }

  /**
   * タスク開始前にダイアログを表示
   */
  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    mProgressDialog = new ProgressDialog(mActivity);
    mProgressDialog.setIcon(R.drawable.icon);
    mProgressDialog.setIndeterminate(false);
    // A determinate horizontal bar from 0 to 100, so an SDK progress of 40 fills it to 40; the
    // dialog is not cancelable, so the back key cannot close it while the background work runs.
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setMax(100);
    mProgressDialog.setProgress(0);
    mProgressDialog.setMessage(mActivity.getApplicationContext().getString(
        R.string.checking));
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * タスク開始（非同期処理）
   */
  @Override
  protected ResultListener.Type doInBackground(Integer... args) {
    try {
      // 蔵書WebAPI利用タイプを取得する．
      int cloudLibrarytype = Util.getCloudLibrarytype();
      // Only types 1 and 2 are handled; any other value, e.g. 3, throws and ends as ERROR with the
      // message "invalid cloud library type: 3".
      switch (cloudLibrarytype) {
        case 1:
          // 蔵書ライブラリが作成済みの場合，一覧取得を行う．
          if (Util.isCloudLibraryRegistered()) {
            syncCloudLibrary();
            // 未作成の場合
          } else {
            // 認証メールアドレスを利用する（登録画面が不要な）場合
            if (CustomAppUtil.getWeblibUseAuthorizedEmail(mActivity)) {
              // アカウント登録を行う．
              registAuthorizedEmail();
              // 一覧取得を行う．
              syncCloudLibrary();
              // 利用しない（登録画面が必要な）場合
            } else {
              // 登録フォームへ遷移する．
              Intent intent = new Intent(mActivity, RegistFormActivity.class);
              // The form is opened and the task still reports OK, although no sync has happened.
              mActivity.startActivity(intent);
            }
          }
          break;
        case 2: // カスタム
          // 蔵書ライブラリが登録済みの場合，一覧取得を行う．
          if (Util.isCloudLibraryRegistered()) {
            syncCloudLibrary();
            // 未登録の場合，SDKにて認証を行う．
          } else {
            // 認証処理を開始する．この後の処理はSDKが引継ぐ．
            Bookend.RegistCustomAuthIDStart(new RegistCustomAuthIDStartParam());
          }
          break;
        default:
          throw new IllegalArgumentException("invalid cloud library type: " + cloudLibrarytype);
      }
      return ResultListener.Type.OK;
    } catch (Exception ex) {
      Logput.e("open cloud library error", ex);
      mErrorMessage = ex.getMessage();
      return ResultListener.Type.ERROR;
    }
  }

  /**
   * タスクの結果を返し，プログレスダイアログをクローズする．
   */
  @Override
  protected void onPostExecute(ResultListener.Type result) {
    // Any Throwable from dismissing is logged and swallowed, so the listener below is still
    // notified.
    try {
      super.onPostExecute(result);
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
  protected void onProgressUpdate(ProgressInfo... progressList) {
    super.onProgressUpdate(progressList);

    // Only the first element is read; every publishProgress call in this task passes exactly one
    // ProgressInfo.
    ProgressInfo progress = progressList[0];
    switch (progress.status) {
      case CHECKING:
        mProgressDialog.setMessage(mActivity.getApplicationContext().getString(
            R.string.checking));
        break;
      case REGISTERING:
        mProgressDialog.setMessage(mActivity.getApplicationContext().getString(
            R.string.registration));
        break;
      case SYNCING:
        String message = mActivity.getApplicationContext().getString(R.string.getting);
        // With counts, the text gains a suffix, e.g. 30 of 120 processed gives the getting text
        // plus " (30 / 120)".
        if (progress.syncDataInfo != null) {
          message = message + " (" + progress.syncDataInfo.processed_data_num
              + " / " + progress.syncDataInfo.total_data_num + ")";
        }
        mProgressDialog.setMessage(message);

        // プログレスを表示する場合
        if (progress.progress > 0) {
          mProgressDialog.setProgress(progress.progress);
        }
    }
  }

  /**
   * 蔵書情報の一覧を取得する．
   * 
   * @throws BookendException
   *             蔵書情報一覧の取得に失敗した場合
   */
  private void syncCloudLibrary() throws BookendException {

    // Switches the dialog to the syncing message; -1 and null mean no bar position and no counts
    // yet.
    publishProgress(new ProgressInfo(ProgressStatus.SYNCING, -1, null));

    // 一覧取得
    SyncWithCloudLibraryParam param = new SyncWithCloudLibraryParam();
    param.time_interval = mSyncCloudLibraryInterval;
    param.callback_info = new CallbackInfo();
    // Only STATUS_EXECUTING reports are forwarded; when extra is present, it is read as
    // SyncDataInfo for the processed/total display.
    param.callback_info.callback = new Callback() {
      @Override
      public void onProcess(int what, int progress, String msg, Object extra,
          Object extra2) {
        switch (what) {
          case Callback.STATUS_EXECUTING: // 同期処理中
            SyncDataInfo syncDataInfo = null;
            if (extra != null) {
              syncDataInfo = (SyncDataInfo) extra;
            }
            ProgressInfo progressInfo = new ProgressInfo(ProgressStatus.SYNCING, progress,
                syncDataInfo);
            // publishProgress hands the report to onProgressUpdate on the UI thread.
            publishProgress(progressInfo);
            break;
        }
      }
    };
    // A BookendException from the sync propagates to doInBackground, so the screen below is opened
    // only after the sync returns normally.
    Bookend.SyncWithCloudLibrary(param);

    if (!mOpenCloudLibraryActivity) {
      // 蔵書一覧画面を開かない場合，終了する．
      return;
    }

    // 蔵書一覧画面へ移動する．
    CloudLibraryType cloudLibraryType = CustomAppUtil.getCloudLibraryType(mActivity);
    // A type other than DEFAULT or URL opens no screen.
    switch (cloudLibraryType) {
      case DEFAULT:
        Intent intent = new Intent(mActivity, WebBookShelfActivity.class);
        mActivity.startActivity(intent);
        break;
      case URL:
        Intent webViewIntent = new Intent(mActivity, CloudLibaryWebViewActivity.class);
        mActivity.startActivity(webViewIntent);
        break;
    }
  }

  /**
   * 認証メールアドレスの登録を行う．
   * 
   * @throws BookendException
   *             登録に失敗した場合
   */
  private void registAuthorizedEmail() throws BookendException {

    publishProgress(new ProgressInfo(ProgressStatus.REGISTERING, -1, null));

    // カスタムアプリ設定から認証メールアドレスを取得する．
    String email = BookendAppPref.getInstance(mActivity).getAuthorizedEmail();
    // An empty address throws before any SDK call, and doInBackground turns this into ERROR with
    // the message "email not found.".
    if (StringUtil.isEmpty(email)) {
      throw new IllegalArgumentException("email not found.");
    }

    // 蔵書登録（メールアドレス）
    RegistAuthIDAtOneTimeParam param = new RegistAuthIDAtOneTimeParam();
    param.mail_address = email;
    // Once this returns normally, the caller goes straight on to syncCloudLibrary.
    Bookend.RegistAuthIDAtOneTime(param);
  }
}
