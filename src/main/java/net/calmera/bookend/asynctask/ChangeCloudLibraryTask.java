/*
 * Switches the cloud library connection on a background thread while a spinner dialog that cannot
 * be cancelled covers the screen. onPreExecute builds and shows the dialog on the UI thread.
 * doInBackground calls the SDK with a new parameter object and turns success into OK and a
 * BookendException into ERROR. onPostExecute closes the dialog and then passes the result and any
 * error text to the listener.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.param.ChangeCloudLibraryParam;
import net.calmera.bookendlib.Logput;

/**
 * クラウドライブラリの接続先切り替え非同期処理タスク <br/>
 *
 */
public class ChangeCloudLibraryTask extends AsyncTask<Integer, Integer, ChangeCloudLibraryTask.ResultListener.Type>{

	/** 処理結果 */
	public interface ResultListener {
		/** 処理結果列挙体 */
		public enum Type {
			/**
			 * Returned by doInBackground when the SDK call finishes without throwing.
			 */
			OK,
			ERROR,
		}

		/**
		 * @param task				このインスタンスの参照
		 * @param resultType		処理結果。
		 * @param errorMessage		エラー発生時のエラー文字列
		 */
		public void onResult(ChangeCloudLibraryTask task, Type resultType, String errorMessage);
	}

	/** このインスタンスを生成した画面のActivity */
	private Activity mActivity;
	/** 処理結果 */
	private ResultListener mResultListener;
	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;
	/** エラーメッセージ */
	private String mErrorMessage;

	/**
	 * @param activity			このインスタンスを生成した画面のActivity
	 * @param listener			処理結果
	 */
	public ChangeCloudLibraryTask(Activity activity,
			ChangeCloudLibraryTask.ResultListener listener) {
		mActivity = activity;
		mResultListener= listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog uses the Activity as its context, so the task has to be executed while that
		// Activity is still alive.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setIcon(R.drawable.icon);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(mActivity.getString(R.string.be_change_cloudlib_title));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected ResultListener.Type doInBackground(Integer... params) {
		try {
			// クラウドライブラリの接続先切り替え
			Bookend.ChangeCloudLibrary(new ChangeCloudLibraryParam());

			return ResultListener.Type.OK;
		} catch (BookendException e) {
			Logput.e("ChangeCloudLibraryTask.doInBackground", e);

			// Kept in a field because doInBackground can return only the enum; onPostExecute reads
			// it later, and it stays null when the switch succeeds.
			mErrorMessage = e.getErrorMessage();

			return ResultListener.Type.ERROR;
		}
	}

	@Override
	protected void onPostExecute(ChangeCloudLibraryTask.ResultListener.Type result) {
		// A failure while closing the dialog is only logged, so the listener is still told the
		// outcome.
		try {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
		} catch (Throwable t) {
			Logput.e("Ignored exception.", t);
		}

		// The listener is optional; with null the result is simply dropped.
		if(mResultListener != null) {
			mResultListener.onResult(this, result, mErrorMessage);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
