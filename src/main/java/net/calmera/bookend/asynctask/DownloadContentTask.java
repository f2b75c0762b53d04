/*
 * Downloads content from the official web site and registers it on the bookshelf, taking a
 * DownloadContentInfo as the first execute argument and producing the registered ContentInfo. A
 * horizontal progress dialog running from 0 to 100 is shown first. While the SDK downloads, its
 * callback publishes the progress percent, the bytes downloaded and the total size, and
 * onProgressUpdate writes these into the dialog. The outcome is kept in mResultType because the
 * task's result type is the ContentInfo itself. onPostExecute or onCancelled closes the dialog and
 * reports OK, ERROR or CANCEL to the listener.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.Callback;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;
import net.calmera.bookend.sdk.api.data.DownloadFileInfo;
import net.calmera.bookend.sdk.api.param.StartDownloadFromWebSiteParam;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

/**
 * コンテンツ登録非同期タスク <br/>
 *
 */
public class DownloadContentTask extends AsyncTask<DownloadContentInfo, Long, ContentInfo>{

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
		 * @param resultType					処理結果。
		 * @param contentInfo		本棚に登録したコンテンツの情報が格納されます。<br/>
		 * @param errorMessage		エラー発生時の文字列
		 */
		public void onResult(AsyncTask<DownloadContentInfo, Long, ContentInfo> task,
				Type resultType, ContentInfo contentInfo, String errorMessage);
	}

	/** このインスタンスを生成した画面のActivity */
	private Activity mActivity;
	/** 処理結果 */
	private ResultListener mResultListener;
	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;
	/** 処理結果種別 */
	private ResultListener.Type mResultType;
	/** エラーメッセージ */
	private String mErrorMessage;

	/**
	 * @param activity			このインスタンスを生成した画面のActivity
	 * @param listener			処理結果
	 */
	public DownloadContentTask(Activity activity,
			DownloadContentTask.ResultListener listener) {
		mActivity = activity;
		mResultListener= listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setIcon(R.drawable.icon);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setMessage(mActivity.getString(R.string.downloading) + "...");
		mProgressDialog.setProgress(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected ContentInfo doInBackground(DownloadContentInfo... params) {
		try{
			// Set before the SDK call so that a normal return reports OK; only the catch block
			// changes it to ERROR.
			mResultType = ResultListener.Type.OK;
			// コンテンツを公式WEBサイトからダウンロード
			StartDownloadFromWebSiteParam param = new StartDownloadFromWebSiteParam();
			param.download_info = params[0];
			param.callback_info= new CallbackInfo();
			param.callback_info.callback = new Callback() {

				@Override
				public void onProcess(int process_type,
						int progress, String message, Object arg2, Object arg3) {
					// 2: ダウンロード進捗通知
					if(process_type == Callback.STATUS_EXECUTING) {
						DownloadFileInfo file_info= (DownloadFileInfo)arg2;

						// When the callback carries no file info, -1 is sent for both sizes, and
						// onProgressUpdate then leaves out the byte counts.
						long downloaded= file_info !=null ? file_info.downloaded: -1;
						long file_size= file_info !=null ? file_info.file_size: -1;

						// publishProgress hands the three values to onProgressUpdate on the UI
						// thread, where the dialog may be changed.
						publishProgress(
								(long)progress, // 進捗率
								downloaded,     // ダウンロード済みバイト数
								file_size		// コンテンツのバイト数
								);
					}
				}

			};

			return Bookend.StartDownloadFromWebSite(param);
		} catch (BookendException e) {
			Logput.e("download error", e);

			mResultType = ResultListener.Type.ERROR;
			mErrorMessage = e.getErrorMessage();

			// A null ContentInfo together with mResultType ERROR tells the listener that nothing
			// was registered.
			return null;
		}
	}

	@Override
	protected void onPostExecute(ContentInfo result) {
		try {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
		} catch (Throwable t) {
			Logput.e("Ignored exception.", t);
		}

		if(mResultListener != null) {
			mResultListener.onResult(this, mResultType, result, mErrorMessage);
		}
	}

	@Override
	protected void onCancelled(ContentInfo result) {
		super.onCancelled(result);

		mProgressDialog.dismiss();

		if(mResultListener != null) {
			mResultListener.onResult(this, ResultListener.Type.CANCEL, null, null);
		}
	}

	@Override
	protected void onProgressUpdate(Long[] values) {
		super.onProgressUpdate(values);

		// values[0] is the percent, which fits the dialog's maximum of 100 set in onPreExecute.
		mProgressDialog.setProgress(values[0].intValue());
		String msg= mActivity.getString(R.string.downloading) + "...\n";
		// Byte counts are shown only when both are positive. For example, 1048576 downloaded of
		// 5242880 adds a "(downloaded/size)" suffix formatted by StringUtil, while the -1 sent for
		// a missing file info leaves only the "downloading..." text.
		if(values[1] > 0 && values[2] > 0) {
			msg+= "("
					+ StringUtil.humanReadableByteCount(values[1])
					+ "/"
					+ StringUtil.humanReadableByteCount(values[2])
					+ ")";
		}
		mProgressDialog.setMessage(msg);
	}



}
