/*
 * Opens a content item for viewing by calling Bookend.StartViewContent on a background thread
 * behind a non-cancelable spinner dialog. The temporary and trial flags set through setTemporary
 * and setTrial are copied into the request together with the content, the Activity, and a callback
 * that forwards executing events as progress. doInBackground returns the result type directly and
 * treats several return codes as success. onPostExecute then dismisses the dialog and passes that
 * type and any error message to the listener.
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
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookendlib.Logput;

/**
 * コンテンツ閲覧を非同期で行う。
 */
public class StartViewContentTask extends AsyncTask<Integer, Integer, StartViewContentTask.ResultListener.Type> {
	/** ダイアログ */
	private ProgressDialog mProgressDialog;
	/** アクティビティ */
	private Activity mActivity;
	/** コンテンツ情報 */
	private ContentInfo mContentInfo;
	/** エラーメッセージ */
	private String mErrorMessage;
	/** 結果リスナー */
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
		public void onResult(StartViewContentTask task, Type result, String errorMessage);
	}	
	/** コンテンツを仮登録かどうかの保持用 */
	private boolean mTemporary = false;
	/** コンテンツを体験版専用としてダウンロードするかどうかの保持用 */
	private boolean mTrial = false;
	/**
	 * コンストラクタ
	 * @param activity
	 * @param contents_info
	 * @param resultListener
	 */
	public StartViewContentTask(Activity activity, ContentInfo contents_info, ResultListener resultListener) {
		mActivity = activity;
		mContentInfo = contents_info;
		mResultListener = resultListener;
	}
	/**
	* 仮登録かどうかを設定
	*/
	public void setTemporary(boolean temporary) {
		// The flag is read once in doInBackground when the request is built, so it must be set
		// before execute.
		mTemporary = temporary;
	}
	/**
	* 体験版ダウンロードかどうかを設定
	*/
	public void setTrial(boolean trial) {
		// Like setTemporary, this is read only in doInBackground, so set it before execute.
		mTrial = trial;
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
        // As an indeterminate spinner, the dialog shows no percentage even though onProgressUpdate
        // sets a value.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mActivity.getApplicationContext().getString(R.string.be_view_content));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
	}
	/**
	 * backgroundスレッド処理
	 */
	@Override
	protected ResultListener.Type doInBackground(Integer... params) {
		// APIコール
		try {
			StartViewContentParam p = new StartViewContentParam();
			p.content_info = mContentInfo;
			p.callback_info = new CallbackInfo();
			p.callback_info.callback = new Callback() {
				@Override
				public void onProcess(int ev, int progress, String message, Object result_info, Object extra_info) {
					switch (ev) {
					// 進捗通知
					case Callback.STATUS_EXECUTING:
						publishProgress(progress);
						break;
					}
				}
			};
			p.temporary = mTemporary;
			p.trial = mTrial;
			p.activity = mActivity;
			Bookend.StartViewContent(p);
		}
		catch(BookendException be) {
			// Return codes 106 to 110 and 112 end the task as OK with no error message. Code 111,
			// like any other code, is logged and reported as ERROR.
			switch(be.getReturnCode()) {
			// これらのエラーは正常終了として扱う
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 112:
				return ResultListener.Type.OK;
			}
			Logput.e("view content error", be);
			mErrorMessage = be.getErrorMessage();
			return ResultListener.Type.ERROR;
		}
		// Reached only when the call threw nothing.
		return ResultListener.Type.OK;
	}
	/**
	 * backgroundスレッド終了時処理
	 */
	@Override
	protected void onPostExecute(ResultListener.Type result) {
		try {
			super.onPostExecute(result);
			// A failing dismiss, for example after the Activity's window is gone, is logged and
			// ignored so the listener is still called.
			mProgressDialog.dismiss();
		}
		catch(Throwable t) {
			Logput.e("Ignored exception.", t);
		}
		if(mResultListener != null) {
			// mErrorMessage is set only on the ERROR path, so it stays null for OK, including the
			// tolerated codes.
			mResultListener.onResult(this, result, mErrorMessage);
		}
	}
	/**
	 * backgroundスレッド進捗更新処理
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// The value comes straight from the callback's progress argument.
		mProgressDialog.setProgress(progress[0]);
	}
}
