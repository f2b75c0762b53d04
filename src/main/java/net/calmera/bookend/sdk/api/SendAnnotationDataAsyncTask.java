/*
 * Moves annotation data written by the viewer into the SDK's stored copy for one content item,
 * then pushes stored annotations to the server. doInBackground polls sendAnnotationData, which
 * reads the viewer's BAFF file and treats it as complete only when it ends in the bytes "EOF". If
 * the data differs from the stored copy, it is saved under the item's download_id. onPostExecute
 * then hands the last result to the listener on the UI thread.
 */
package net.calmera.bookend.sdk.api;

import android.os.AsyncTask;

import java.io.File;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.util.AnnotUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.NetworkUtil;
import net.calmera.bookendlib.Logput;
import net.calmera.util.ByteUtil;

public class SendAnnotationDataAsyncTask extends AsyncTask<Integer, Integer, SendAnnotationDataAsyncTask.ResultListener.Type> {

	public interface ResultListener {

		/**
		 * Outcomes of one attempt: UPDATED stored new data, UPDATING means the file lacks its end
		 * marker, NOT_UPDATED matches the stored copy, NO_DATA means a missing or empty file, and
		 * ERROR is any thrown failure.
		 */
		public static enum Type {
			INIT, UPDATING, UPDATED, NOT_UPDATED, NO_DATA, ERROR,
		}

		void onResult(SendAnnotationDataAsyncTask sync, ResultListener.Type result);
	}

	private ContentInfo mContentInfo = null;
	private ResultListener mResultListener = null;

	public SendAnnotationDataAsyncTask(ContentInfo contentInfo, ResultListener resultListener) {
		mContentInfo = contentInfo;
		mResultListener = resultListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs off the UI thread. After a 1 s initial wait, attempts sendAnnotationData once per
	 * second until one stores the data. The returned result is that of the last attempt.
	 */
	@Override
	protected ResultListener.Type doInBackground(Integer... args) {
		ResultListener.Type result = ResultListener.Type.INIT;

		sleep(1000);

		// 書き込み中の間は試行回数を最大10回まで延ばす
		int next_retry_count = 3;
		// Only UPDATING raises the limit, by one per attempt up to 10. A file that never gets its
		// end marker gets 10 attempts, while NO_DATA, NOT_UPDATED or ERROR stop after 3. The
		// update step also waits 1 s after the final attempt.
		for (int i = 0; i < next_retry_count; i++, sleep(1000)) {
			result = sendAnnotationData();
			Logput.d("SendAnnotationDataAsyncTask[" + i + "] = " + result);
			if (result == ResultListener.Type.UPDATED) {
				break;
			}
			if (result == ResultListener.Type.UPDATING) {
				if (next_retry_count < 10) {
					next_retry_count++;
				}
			}
		}
		AppSetting setting = AppSetting.getInstance();
		// Runs whatever the loop's outcome, sending stored annotations whenever the device is
		// online.
		if (NetworkUtil.isConnected(setting.app_context)) {
			AnnotUtil.sendAnnotationDataToServer();
		}
		return result;
	}

	private void sleep(int millisec) {
		// An interrupt only ends the current wait early; the retry loop carries on.
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException ex) {
		}
	}

	private ResultListener.Type sendAnnotationData() {
		try {
			AppSetting setting = AppSetting.getInstance();
			NetworkUtil.isConnected(setting.app_context);
			// MuPDFビューアが書き出したBAFFファイルのパスを取得
			final File new_baff_file = AnnotUtil.getBAFFFilePathForMuPDFViewer(setting.app_context, mContentInfo);
			if (!new_baff_file.exists()) {
				Logput.d("new BAFF data is not exist.");
				return ResultListener.Type.NO_DATA;
			}
			// ＢＡＦＦデータを読み込み
			byte[] new_data = FileUtil.readFileData(new_baff_file);
			if (new_data == null || new_data.length == 0) {
				Logput.d("new BAFF data is not exist.");
				return ResultListener.Type.NO_DATA;
			}

			if (new_data.length < 3) {
				Logput.d("new BAFF data is too short.");
				return ResultListener.Type.UPDATING;
			}

			// 末尾が "EOF" でなければ書き込み途中
			String endString = new String(new_data, new_data.length - 3, 3, "UTF-8");
			if (endString.compareTo("EOF") != 0) {
				Logput.d("new BAFF data is still writing.");
				return ResultListener.Type.UPDATING;
			}

			byte[] old_data = AnnotUtil.readBAFFData(mContentInfo.download_id);
			// With nothing stored yet, the new data is always taken as an update.
			if (old_data != null && ByteUtil.compareByteArray(old_data, new_data)) {
				Logput.d("new BAFF data is same with old one.");
				return ResultListener.Type.NOT_UPDATED;
			}

			if (Logput.isLogcat) {
				// The viewer's file is moved aside or deleted before the data is stored, and the
				// run ends after this attempt.
				FileUtil.renameWithOverWrite(new_baff_file, new File(new_baff_file.getAbsolutePath() + "~"));
			} else {
				new_baff_file.delete();
			}
			// BAFFデータを保存
			AnnotUtil.writeBAFFData(mContentInfo.download_id, new_data);

			return ResultListener.Type.UPDATED;
		} catch (Throwable tr) {
			return ResultListener.Type.ERROR;
		}
	}

	@Override
	protected void onPostExecute(ResultListener.Type result) {
		super.onPostExecute(result);
		if (mResultListener != null) {
			mResultListener.onResult(this, result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... args) {
		super.onProgressUpdate(args);
	}
}
