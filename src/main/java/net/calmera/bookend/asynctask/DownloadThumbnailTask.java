/*
 * Downloads the thumbnail for the download ID given at construction on a background thread and
 * reports OK or ERROR to the listener; the arguments passed to execute are ignored.
 */
package net.calmera.bookend.asynctask;

import android.os.AsyncTask;

import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.param.DownloadThumbnailParam;
import net.calmera.bookendlib.Logput;

/**
 * DownloadThumnailタスク <br/>
 *
 */
public class DownloadThumbnailTask extends AsyncTask<String, Void, DownloadThumbnailTask.ResultListener.Type>{
	// ダウンロードID
	private String mDownloadID;

	// ダウンロードIDを取得するメソッド
	public String getDownloadID()
	{
		return this.mDownloadID;
	}

	// エラーメッセージ
	private String mErrorMessage;

	// 処理結果
	public interface ResultListener {
		public enum Type {
			OK,
			ERROR,
		}
		/**
		 * @param task				このインスタンスの参照
		 * @param resultType					処理結果
		 * @param errorMessage		エラー発生時のエラー文字列
		 */
		public void onResult(DownloadThumbnailTask task, Type resultType, String errorMessage);
	}
	private ResultListener mResultListener;

	/** コンストラクタ */
	public DownloadThumbnailTask(String downloadID, ResultListener listener) {
		mDownloadID= downloadID;
		mResultListener= listener;
	}

	@Override
	protected ResultListener.Type doInBackground(String... params) {

		// The lock is this task instance, so it only excludes other code that synchronizes on the
		// same task object.
		synchronized(DownloadThumbnailTask.this)
		{
			try {
				Logput.i("start download thumbnail: " + mDownloadID);
				DownloadThumbnailParam param= new DownloadThumbnailParam();
				param.download_id= mDownloadID;

				Bookend.DownloadThumbnail(param);

				return ResultListener.Type.OK;
			} catch (Exception e) {
				Logput.e("download thumbnail error", e);
				mErrorMessage = e.getMessage();
				return ResultListener.Type.ERROR;
			}
		}
	}

	@Override
	protected void onPostExecute(ResultListener.Type result)
	{
		Logput.i("end download thumbnail: " + result);
		// Runs on the UI thread after doInBackground; the error message is null when the download
		// succeeds.
		if(mResultListener != null) {
			mResultListener.onResult(this, result, mErrorMessage);
		}
	}
}
