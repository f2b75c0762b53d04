/*
 * Runs an MCS content download that is driven by SDK callbacks rather than by AsyncTask. execute
 * shows a horizontal progress dialog with a Cancel button and starts the download. If the start
 * call throws, the dialog is closed and the exception is passed on to the caller. After that, the
 * SDK callback either closes the dialog and reports OK, ERROR or CANCEL with the callback's
 * message, or posts a progress update to the UI thread. The Cancel button asks the SDK to cancel
 * the same download ID, and the listener hears from the button only if that request fails.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.Callback;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.param.CancelDownloadMCSParam;
import net.calmera.bookend.sdk.api.param.StartDownloadMCSParam;
import net.calmera.bookendlib.Logput;

/**
 * DownloadMCSタスク <br/>
 *
 */
public class DownloadMCSTask {
	/** このインスタンスを生成したActivity */
	private Activity mActivity;
	/** ダウンロードID */
	private String mDownloadID;
	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;
	/** 処理結果 */
	private ResultListener mResultListener;

	/** 処理結果 */
	public interface ResultListener {
		/** 処理結果列挙体 */
		public enum Type {
			OK,
			CANCEL,
			ERROR,
		}

		/**
		 * @param task				このインスタンスの参照
		 * @param resultType		処理結果。
		 * @param errorMessage		コールバックから受け取ったメッセージ、またはエラー発生時の文字列
		 */
		public void onResult(DownloadMCSTask task, Type resultType, String errorMessage);
	}

	/** コンストラクタ */
	public DownloadMCSTask(Activity activity,
							String downloadID,
							ResultListener listener) {
		mActivity= activity;
		mDownloadID= downloadID;
		mResultListener= listener;
	}

	public void execute() throws BookendException {
		// The dialog is created before the download starts, so callbacks that arrive at once
		// already find mProgressDialog set.
		initProgressDialog();
		try {
			startDownload();
		} catch (BookendException e) {
			mProgressDialog.dismiss();
			throw e;
		}
	}

	/** プログレスダイアログの初期化 */
	private void initProgressDialog()
	{
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setIcon(R.drawable.icon);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setMessage(mActivity.getString(R.string.downloading));
		mProgressDialog.setProgress(0);
		mProgressDialog.setCancelable(false);
		// Captured so the anonymous click listener can pass this task, rather than itself, to
		// onResult.
		final DownloadMCSTask _this= this;
		mProgressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				mActivity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ダウンロードのキャンセル指示
						try {
							CancelDownloadMCSParam param= new CancelDownloadMCSParam();
							param.download_id= mDownloadID;
							// A successful cancel request reports nothing here; the listener hears
							// only what the download callback later delivers.
							Bookend.CancelDownloadMCS(param);
						} catch (BookendException e) {
							Logput.e("cancel download", e);

							if(mResultListener != null) {
								mResultListener.onResult(
										_this,
										ResultListener.Type.ERROR,
										e.getErrorMessage());
							}
						}
					}
		});
		mProgressDialog.show();
	}

	/** MCSからコンテンツダウンロード処理実行 */
	private void startDownload() throws BookendException {
		// DownloadMCS開始メソッド呼び出し
		StartDownloadMCSParam param
			= new StartDownloadMCSParam();
		param.download_id= mDownloadID;
		param.activity= mActivity;
		param.callback_info= new CallbackInfo();

		final DownloadMCSTask _this= this;

		param.callback_info.callback = new Callback() {
			@Override
			public void onProcess(int process_type,
					int progress, final String message, Object arg2, Object arg3) {
				// 2: 進捗, 3: 完了, 4: エラー, 5: キャンセル
				switch(process_type) {
				// Each of the three finish statuses closes the dialog and passes the callback's
				// message through, so on OK the text is whatever the SDK supplied rather than an
				// error.
				case Callback.STATUS_FINISH_OK:
					mProgressDialog.dismiss();
					if(mResultListener != null) {
						mResultListener.onResult(
								_this,
								ResultListener.Type.OK,
								message);
					}
					break;
				case Callback.STATUS_FINISH_ERROR:
					mProgressDialog.dismiss();

					if(mResultListener != null) {
						mResultListener.onResult(
								_this,
								ResultListener.Type.ERROR,
								message);
					}
					break;
				case Callback.STATUS_FINISH_CANCEL:
					mProgressDialog.dismiss();

					if(mResultListener != null) {
						mResultListener.onResult(
								_this,
								DownloadMCSTask.ResultListener.Type.CANCEL,
								message);
					}
					break;
				case Callback.STATUS_EXECUTING:
					// Progress is posted through a Handler on the Activity's main looper so the
					// dialog is changed on the UI thread. The message is shown after "downloading:
					// ", and the progress is a percent of the dialog's maximum of 100.
					new Handler(mActivity.getMainLooper()).post(
							new Runnable() {
								@Override
								public void run() {
									mProgressDialog.setMessage(mActivity.getString(R.string.downloading)
											+ ": " + message);
									mProgressDialog.setProgress(progress);

								}});
					break;
				}
			}
		};

		// Any BookendException thrown while starting goes up to execute, which closes the dialog
		// and rethrows it.
		Bookend.StartDownloadMCS(param);
	}
}
