/*
 * Runs a cloud library download on a background thread behind a non-cancelable horizontal progress
 * dialog that shows a percentage and byte counts. onPreExecute builds and shows the dialog on the
 * UI thread. doInBackground calls Bookend.StartDownloadFromCloudLibrary with a callback that turns
 * each executing event into a (progress, downloaded, file size) triple, and onProgressUpdate
 * renders that triple. The outcome is stored in mResultType and mErrorMessage in the background
 * and read by onPostExecute, which dismisses the dialog and reports to the listener; onCancelled
 * reports CANCEL instead.
 */
package net.calmera.bookend.sdk.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.Callback;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.DownloadFileInfo;
import net.calmera.bookend.sdk.api.param.StartDownloadFromCloudLibraryParam;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

/**
 *　非同期でコンテンツをダウンロードする。
 */
public class DownloadContentFromCloudLibraryTask extends AsyncTask<Integer, Long, Integer> {
	/** ダイアログ */
	private ProgressDialog mProgressDialog;
	/** アクティビティ */
	private Activity mActivity;
	/** ダウンロードID */
	private String mDownloadID;
	/** エラーメッセージ */
	private String mErrorMessage;
	/** 結果タイプ */
	private ResultListener.Type mResultType;
	/** リザルトリスナー */
	private ResultListener mResultListener;
	/** 結果通知リスナー */
	public interface ResultListener {
		/** 結果タイプ */
		enum Type {
			OK,
			CANCEL,
			ERROR,
		}
		/**
		 * 結果通知
		 * @param task
		 * @param result
		 * @param errorMessage
		 */
		public void onResult(AsyncTask<Integer, Long, Integer> task, Type result, String errorMessage);
	}	
	/**
	 * コンストラクタ
	 * @param activity
	 * @param download_id
	 * @param resultListener
	 */
	public DownloadContentFromCloudLibraryTask(Activity activity, String download_id, ResultListener resultListener) {
		mActivity = activity;
		mDownloadID = download_id;
		mResultListener = resultListener;
	}
	/**
	 * backgroundスレッド実行前処理
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        // AppSetting.getInstance must already hold an icon and application context, since both are
        // used here without null checks.
        AppSetting appSetting = AppSetting.getInstance();
        // mProgressDialog is created only here, so every later callback that touches it depends on
        // this step having run first.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIcon(appSetting.icon_id);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With a maximum of 100, the callback's progress value is used as is, so it is expected to
        // run from 0 to 100.
        mProgressDialog.setMax(100);
        mProgressDialog.setMessage(appSetting.app_context.getString(R.string.be_downloading) + "...");
        mProgressDialog.setProgress(0);
        // Not cancelable, so the user cannot close it; only onPostExecute or onCancelled dismiss
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
	}
	/**
	 * backgroundスレッド処理
	 */
	@Override
	protected Integer doInBackground(Integer... params) {
		try {
			// Preset so that a run with no exception reports OK; the catch overwrites it with
			// ERROR.
			mResultType = ResultListener.Type.OK;
			// APIコール
			StartDownloadFromCloudLibraryParam p = new StartDownloadFromCloudLibraryParam();
			p.download_id = mDownloadID;
			p.callback_info = new CallbackInfo();
			p.callback_info.callback = new Callback() {
				@Override
				public void onProcess(int ev, int progress, String message, Object result_info, Object extra_info) {
					switch (ev) {
					// 進捗通知
					case Callback.STATUS_EXECUTING:
						// When result_info is null, both byte counts become -1, and
						// onProgressUpdate then omits the byte line.
						DownloadFileInfo di = (result_info != null) ? (DownloadFileInfo)result_info : null;
						long downloaded = (di != null) ? di.downloaded : -1;
						long file_size = (di != null) ? di.file_size : -1;
						// Index 0 holds progress, 1 holds downloaded bytes and 2 holds the total
						// size; publishProgress delivers them to onProgressUpdate on the UI
						// thread.
						publishProgress((long) progress, downloaded, file_size);
						break;
					}
				}
			};
			// A BookendException thrown here is caught below and turned into ERROR with its
			// message.
			Bookend.StartDownloadFromCloudLibrary(p);
		}
		catch(BookendException be) {
			Logput.e("download error", be);
			mResultType = ResultListener.Type.ERROR;
			mErrorMessage = be.getErrorMessage();
		}
		// The returned value carries no meaning; the outcome travels in mResultType and
		// mErrorMessage.
		return 0;
	}
	/**
	 * backgroundスレッド終了時処理
	 */
	@Override
	protected void onPostExecute(Integer result) {
		try {
			super.onPostExecute(result);
			// An exception from dismissing, for example once the Activity's window is gone, is
			// logged and ignored so the listener still gets the result.
			mProgressDialog.dismiss();
		}
		catch(Throwable t) {
			Logput.e("Ignored exception.", t);
		}
		if(mResultListener != null) {
			mResultListener.onResult(this, mResultType, mErrorMessage);
		}
	}
	/**
	 * backgroundスレッドキャンセル時処理
	 */
	@Override
	protected void onCancelled(Integer result) {
		super.onCancelled(result);
        mProgressDialog.dismiss();
		if(mResultListener != null) {
			// Reports CANCEL with a null message, whatever the background step stored.
			mResultListener.onResult(this, ResultListener.Type.CANCEL, null);
		}
	}
	/**
	 * backgroundスレッド進捗更新処理
	 */
	@Override
	protected void onProgressUpdate(Long... progress) {
		super.onProgressUpdate(progress);
        AppSetting appSetting = AppSetting.getInstance();
        mProgressDialog.setProgress(progress[0].intValue());
        // Rebuilt from the base text on every update, so byte lines do not pile up.
        String message = appSetting.app_context.getString(R.string.be_downloading) + "..." + "\n";
		// Sizes appear only when both are positive: 1048576 of 4194304 bytes adds both counts,
		// formatted by StringUtil, as (downloaded/total), while -1 or 0 leaves the line out.
		if(progress[1] > 0 && progress[2] > 0) {
        	message += "(" + StringUtil.humanReadableByteCount(progress[1]) + "/" +
        		StringUtil.humanReadableByteCount(progress[2]) + ")";
		}
        mProgressDialog.setMessage(message);
	}
}
