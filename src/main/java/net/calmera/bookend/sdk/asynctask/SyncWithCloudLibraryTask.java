/*
 * Runs Bookend.SyncWithCloudLibrary on a background thread behind a non-cancelable horizontal
 * progress dialog and reports OK, ERROR or CANCEL to a listener. Progress travels as ProgressInfo
 * objects holding a status, a progress value and optional sync counts. doInBackground publishes
 * one at the start and one for each executing callback event, and onProgressUpdate turns them into
 * dialog text and a bar position. The sync interval defaults to 300 and can be changed before
 * execute. The outcome is left in mResultType and mErrorMessage for onPostExecute, while
 * onCancelled reports CANCEL.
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
import net.calmera.bookend.sdk.api.data.SyncDataInfo;
import net.calmera.bookend.sdk.api.param.SyncWithCloudLibraryParam;
import net.calmera.bookendlib.Logput;

/**
 *　非同期でクラウドライブラリと同期する。
 */
public class SyncWithCloudLibraryTask extends AsyncTask<Integer, SyncWithCloudLibraryTask.ProgressInfo, Integer> {
	/** ダイアログ */
	private ProgressDialog mProgressDialog;
	/** アクティビティ */
	private Activity mActivity;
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
		public void onResult(AsyncTask<Integer, ProgressInfo, Integer> task, Type result, String errorMessage);
	}
	/** 同期間隔 */
	private int mSyncCloudLibraryInterval;
	/** 同期状態タイプ */
	protected enum ProgressStatus {
		/** 同期状態の確認中 */
		CHECKING,
		/** クラウドライブラリ登録中 */
		REGISTERING,
		/** クラウドライブラリと同期中 */
		SYNCING,
	}
	/** 進捗情報 */
	public class ProgressInfo {
		/** 状態 */
		ProgressStatus status;
		/** 進捗 */
		int progress;
		/** クラウドライブラリ同期状態 */
		SyncDataInfo syncDataInfo;
		/**
		 * コンストラクタ
		 * @param status
		 * @param progress
		 * @param syncDataInfo
		 */
		public ProgressInfo(ProgressStatus status, int progress, SyncDataInfo syncDataInfo) {
			this.status = status;
			this.progress = progress;
			this.syncDataInfo = syncDataInfo;
		}
	}
	/**
	 * コンストラクタ
	 * @param activity
	 * @param resultListener
	 */
	public SyncWithCloudLibraryTask(Activity activity, ResultListener resultListener) {
		mActivity = activity;
		mResultListener = resultListener;
		// Copied into time_interval, which the request class documents as seconds, so the default
		// here matches that class's own 300.
		mSyncCloudLibraryInterval = 300;
	}

	public void setSyncCloudLibraryInterval(int interval) {
		// Read only in doInBackground, so it takes effect only if called before execute; no range
		// check is made.
		mSyncCloudLibraryInterval = interval;
	}

	/**
	 * backgroundスレッド実行前処理
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        AppSetting appSetting = AppSetting.getInstance();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIcon(appSetting.icon_id);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        // Starts with the downloading text; the first published progress, sent as soon as the
        // background step begins, replaces it with the sync message.
        mProgressDialog.setMessage(appSetting.app_context.getString(R.string.be_downloading) + "...");
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
	}
	/**
	 * backgroundスレッド処理
	 */
	@Override
	protected Integer doInBackground(Integer... param) {
		try {
			// Preset so that a run with no exception ends as OK; the catch switches it to ERROR.
			mResultType = ResultListener.Type.OK;
			// 同期開始を通知
			publishProgress(new ProgressInfo(ProgressStatus.SYNCING, -1, null));
			// APIコール
			SyncWithCloudLibraryParam p = new SyncWithCloudLibraryParam();
			// Always overwrites the parameter's default with mSyncCloudLibraryInterval, which is
			// 300 unless it was set.
			p.time_interval = mSyncCloudLibraryInterval;
			p.callback_info = new CallbackInfo();
			p.callback_info.callback = new Callback() {
				@Override
				public void onProcess(int ev, int progress, String message, Object result_info, Object extra_info) {
					switch (ev) {
					// 進捗通知
					case Callback.STATUS_EXECUTING:
						// When result_info is null, it passes through, and onProgressUpdate then
						// shows the message without counts.
						SyncDataInfo syncDataInfo = (result_info != null) ? (SyncDataInfo)result_info : null;
						// The status is always SYNCING. CHECKING and REGISTERING are never
						// published by this task, and onProgressUpdate acts only on SYNCING.
						publishProgress(new ProgressInfo(ProgressStatus.SYNCING, progress, syncDataInfo));
						break;
					}
				}
			};
			Bookend.SyncWithCloudLibrary(p);
		}
		catch(BookendException be) {
			Logput.e("download error", be);
			mResultType = ResultListener.Type.ERROR;
			mErrorMessage = be.getErrorMessage();
		}
		// The Integer result is unused; the listener gets the outcome from the stored fields.
		return 0;
	}
	/**
	 * backgroundスレッド終了時処理
	 */
	@Override
	protected void onPostExecute(Integer result) {
		try {
			super.onPostExecute(result);
			// A failing dismiss is logged and ignored so the listener is still notified.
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
			// Cancellation is reported with a null message, whatever error may have been stored.
			mResultListener.onResult(this, ResultListener.Type.CANCEL, null);
		}
	}
	/**
	 * backgroundスレッド進捗更新処理
	 */
	@Override
	protected void onProgressUpdate(ProgressInfo... progress) {
		super.onProgressUpdate(progress);
		// 同期処理のプログレス取得
		ProgressInfo p_info = progress[0];
    	String message = "";
		switch (p_info.status) {
		case SYNCING:
    		// メッセージ
			message = mActivity.getApplicationContext().getString(R.string.be_sync_with_cloud_library);
			// Counts come from the latest SyncDataInfo, so processed 12 of total 40 appends " (12
			// / 40)" to the message.
			if(p_info.syncDataInfo != null) {
				message += " (" + p_info.syncDataInfo.processed_data_num + " / " +
						p_info.syncDataInfo.total_data_num + ")";
			}
	        mProgressDialog.setMessage(message);
	        // 進捗
	        int set_progress = p_info.progress;
	        // Only positive values move the bar. The -1 published at the start leaves it at 0, and
	        // a later 0 does not reset it.
	        if(set_progress > 0) {
		        mProgressDialog.setProgress(set_progress);
	        }
   			break;
		}
	}
}
