/*
 * Deletes one piece of content, named by the download ID passed as the first execute argument. The
 * TaskType chosen at construction decides whether it is deleted from the bookshelf or from the
 * cloud library. A spinner that cannot be cancelled is shown in onPreExecute. doInBackground fills
 * an EditContentParam and calls the SDK. onPostExecute closes the spinner and hands OK or ERROR,
 * plus any error text, to the listener.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.param.EditContentParam;
import net.calmera.bookendlib.Logput;

/**
 * コンテンツ削除処理非同期処理タスク <br/>
 *
 */
public class DeleteContentTask extends AsyncTask<String, Integer, DeleteContentTask.ResultListener.Type>{
	/** インスタンスを生成した画面のActivity */
	private Activity mActivity;
	/** 処理結果 */
	private ResultListener mResultListener;
	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog;
	/**
	 * コンテンツ削除の種別。<br/>
	 * ・本棚からの削除<br/>
	 * ・クラウドライブラリからの削除<br/>
	 */
	private TaskType mTaskType;
	/**
	 * エラーメッセージ */
	private String mErrorMessage;

	/** 処理結果 */
	public interface ResultListener {
		/** 処理結果列挙体 */
		public enum Type {
			OK,
			ERROR,
		}

		/**
		 * @param task				このインスタンスの参照
		 * @param resultType		処理結果。
		 * @param errorMessage		エラー発生時のエラー文字列
		 */
		public void onResult(DeleteContentTask task, Type resultType, String errorMessage);
	}

	/** タスク種別 */
	public enum TaskType {
		/**
		 * Used as spelled by callers and by the switch in doInBackground.
		 */
		DELETE_FROM_BOOLSHELF,
		DELETE_FROM_CLOUD_LIBRARY,
	}

	/**
	 * @param activity			このインスタンスを生成した画面のActivity
	 * @param taskType			コンテンツ削除の種別。
	 * @param listener			処理結果
	 */
	public DeleteContentTask(Activity activity, TaskType taskType,
			ResultListener listener) {
		mActivity = activity;
		mTaskType = taskType;
		mResultListener= listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog= new ProgressDialog(mActivity);
		mProgressDialog.setIcon(R.drawable.icon);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(mActivity.getString(R.string.processing));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected ResultListener.Type doInBackground(String... args) {
		try {
			EditContentParam param = new EditContentParam();

			// Each of the two TaskType values maps to one SDK edit type constant, and the type
			// fixed at construction is the only input to this choice.
			switch(mTaskType) {
			case DELETE_FROM_BOOLSHELF:
				// 本棚からの削除
				param.edit_type = EditContentParam.EDIT_TYPE_DELETE_FROM_BOOKSHELF;
				break;
			case DELETE_FROM_CLOUD_LIBRARY:
				// クラウドライブラリからの削除
				param.edit_type = EditContentParam.EDIT_TYPE_DELETE_FROM_CLOUD_LIBRARY;
				break;
			}

			// Only args[0] is read, so execute must be given at least one string, the download ID;
			// with no arguments this line throws ArrayIndexOutOfBoundsException.
			param.download_id = args[0];

			// コンテンツの削除
			Bookend.EditContent(param);

			return ResultListener.Type.OK;
		} catch (BookendException e) {
			Logput.e("DeleteContentTask.doInBackground", e);

			// Saved for onPostExecute, which passes it to the listener; it stays null when the
			// deletion succeeds.
			mErrorMessage = e.getErrorMessage();

			return ResultListener.Type.ERROR;
		}
	}

	@Override
	protected void onPostExecute(ResultListener.Type result) {
		// A failure while dismissing the dialog is logged and ignored, so the listener still
		// receives the outcome.
		try {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
		} catch (Throwable t) {
			Logput.e("Ignored exception.", t);
		}

		if(mResultListener != null) {
			mResultListener.onResult(this, result, mErrorMessage);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
