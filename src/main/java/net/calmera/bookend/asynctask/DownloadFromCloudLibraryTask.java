/*
 * Downloads one cloud library item, named by the download ID passed to execute, and mirrors its
 * state into the shared WebBookShelfItemInfoManager and to an optional listener. onPreExecute
 * registers the task with DownloadFromCloudLibraryTaskManager so that a new listener can be
 * attached later, and onPostExecute unregisters it after reporting the final state. doInBackground
 * first resets the progress. If the item is already waiting for cancel, it returns CANCELED
 * without downloading; otherwise it runs the SDK download, whose callback publishes progress. Each
 * progress update, and the final COMPLETED, CANCELED or ERROR result, is written to the item
 * manager before the listener is called.
 */
package net.calmera.bookend.asynctask;

import android.os.AsyncTask;

import net.calmera.bookend.activity.WebBookShelfItemInfoManager;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.Callback;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.DownloadFileInfo;
import net.calmera.bookend.sdk.api.param.StartDownloadFromCloudLibraryParam;
import net.calmera.bookendlib.Logput;

/**
 * クラウドライブラリからのコンテンツダウンロード非同期処理タスク <br/>
 *
 */
public class DownloadFromCloudLibraryTask
extends AsyncTask<String, Long, DownloadFromCloudLibraryTask.ResultListener.Type> {
	/** ダウンロードID */
	private String mDownloadID;

	/**
	 * エラーメッセージ
	 * 	コンテンツダウンロード時に失敗した場合のエラー文字列
	 * */
	private String mErrorMessage;

	/** 進捗状態を引き渡すためのリスナー */
	private ResultListener mResultListener;

	/** コンストラクタ */
	public DownloadFromCloudLibraryTask(ResultListener listener) {
		// The listener may be null; every call site checks for null before using it.
		mResultListener= listener;
	}

	/**
	 * Called by the task manager to point a running task at a new listener; the next progress
	 * report or final report goes to it.
	 */
	public void setOnAyncTaskResultListener(ResultListener listener) {
		mResultListener= listener;
	}

	/**
	 * 非同期処理終了イベント
	 * 	処理結果を、mResultListener経由で引き渡す。
	 */
	public interface ResultListener {
		public enum Type {
			DOWNLADING,
			COMPLETED,
			CANCELED,
			ERROR,
		}

		/**
		 * @param task					このインスタンスの参照
		 * @param downloadId			ダウンロードID
		 * @param resultType			処理結果
		 * @param progress				進捗状況
		 * @param downloaded			ダウンロード済みサイズ
		 * @param file_size				ファイルサイズ
		 * @param errorMessage			エラー発生時のエラー文字列
		 */
		public void onResult(DownloadFromCloudLibraryTask task,
				String downloadId, Type resultType, int progress, long downloaded, long file_size, String errorMessage);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// タスク管理クラスにダウンロードタスクとして登録
		DownloadFromCloudLibraryTaskManager.getInstance().setDownloadContentFromCloudLibraryTask(this);
	}

	@Override
	protected ResultListener.Type doInBackground(String... params) {
		try {
			mDownloadID= params[0];

			// 開始状態に進捗状態をリセット
			publishProgress((long)0, (long)-1, (long)-1);

			// This status check lets a cancel request made before the download began end the task
			// as CANCELED without starting the SDK download.
			if(WebBookShelfItemInfoManager.getInstantce().getByDownloadID(mDownloadID).status
					== WebBookShelfItemInfoManager.ItemStatus.WAIT_CANCEL) {
				return ResultListener.Type.CANCELED;
			}

			// クラウドライブラリからコンテンツをダウンロード
			StartDownloadFromCloudLibraryParam param
				= new StartDownloadFromCloudLibraryParam();
			param.download_id= mDownloadID;
			param.callback_info= new CallbackInfo();
			param.callback_info.callback = new Callback() {
				// The highest percent reported so far. It starts at -1 so that the first callback,
				// even one at 0, is published.
				int lastProgress= -1;
				@Override
				public void onProcess(int process_type,
						int progress, String message, Object arg2, Object arg3) {
					// 2: ダウンロード進捗通知
					if(process_type == Callback.STATUS_EXECUTING) {
						DownloadFileInfo file_info= (DownloadFileInfo)arg2;
						// A callback that repeats or lowers the percent is dropped unless it
						// carries file info. For example, after 40 a second 40 without file info
						// is skipped, but a 40 with byte counts is still published so the sizes
						// are refreshed.
						if(progress > lastProgress || file_info != null) {
							lastProgress= progress;

							long downloaded= file_info !=null ? file_info.downloaded: -1;
							long file_size= file_info !=null ? file_info.file_size: -1;

							publishProgress(
									(long)progress, // 進捗率
									downloaded,     // ダウンロード済みバイト数
									file_size		// コンテンツのバイト数
									);
						}
					}
				}
			};

			Bookend.StartDownloadFromCloudLibrary(param);

			return ResultListener.Type.COMPLETED;
		} catch (BookendException e) {
			Logput.e("download error", e);

			// These two SDK return codes are treated as a cancelled download rather than an error,
			// so no error message is kept.
			if(	e.getReturnCode() == 5 ||
				e.getReturnCode() == 100
			) {
				// ダウンロードのキャンセル
				return ResultListener.Type.CANCELED;
			}

			mErrorMessage = e.getErrorMessage();

			return ResultListener.Type.ERROR;
		}
	}

	@Override
	protected void onPostExecute(ResultListener.Type result) {
		super.onPostExecute(result);

		// 処理結果種別で分岐
		switch(result) {
		case COMPLETED:
			// 処理終了
			WebBookShelfItemInfoManager.getInstantce().updateItemInfo(
					mDownloadID,
					WebBookShelfItemInfoManager.ItemStatus.COMPLETED,
					100, -1, -1, null);

			if(mResultListener != null) {
				mResultListener.onResult(this, mDownloadID, ResultListener.Type.COMPLETED, 100, -1, -1, null);
			}

			break;

		case CANCELED:
			// キャンセル終了
			WebBookShelfItemInfoManager.getInstantce().updateItemInfo(
					mDownloadID,
					WebBookShelfItemInfoManager.ItemStatus.CANCELED,
					0, -1, -1, null);

			if(mResultListener != null) {
				mResultListener.onResult(this, mDownloadID, ResultListener.Type.CANCELED, 0, -1, -1, null);
			}

			break;

		case ERROR:
			// エラー終了
			WebBookShelfItemInfoManager.getInstantce().updateItemInfo(
					mDownloadID,
					WebBookShelfItemInfoManager.ItemStatus.ERROR,
					-1, -1, -1, mErrorMessage);

			if(mResultListener != null) {
				mResultListener.onResult(this, mDownloadID, ResultListener.Type.ERROR, -1, -1, -1, mErrorMessage);
			}

			break;
		}

		// タスク管理クラスからダウンロードタスクを削除
		DownloadFromCloudLibraryTaskManager.getInstance().removeDownloadContentFromCloudLibraryTask(this);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);

		// 進捗状況更新
		WebBookShelfItemInfoManager.getInstantce().updateItemInfo(
				mDownloadID,
				WebBookShelfItemInfoManager.ItemStatus.DOWNLOADING,
				values[0].intValue(),
				values[1],
				values[2],
				null);

		// The item manager has already been updated, even when no listener is attached, so its
		// state stays current while no screen is listening.
		if(mResultListener != null) {
			mResultListener.onResult(this, mDownloadID, ResultListener.Type.DOWNLADING, values[0].intValue(), values[1], values[2], null);
		}
	}
}
