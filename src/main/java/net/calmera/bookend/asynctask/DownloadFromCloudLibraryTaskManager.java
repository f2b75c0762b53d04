/*
 * Keeps a process-wide list of cloud library download tasks that are running, so a screen can
 * attach its result listener to them again. Tasks add themselves before they start and remove
 * themselves after they finish. setResultListener gives one listener to every task still in the
 * list.
 */
package net.calmera.bookend.asynctask;

import java.util.ArrayList;

import net.calmera.bookendlib.Logput;

/**
 * 処理中のDownloadFromCloudLibraryTaskを管理するクラス
 *
 */
public class DownloadFromCloudLibraryTaskManager {
	/** 実体となるシングルトンクラス */
	private static DownloadFromCloudLibraryTaskManager _this= null;

	/** 処理中のDownloadFromCloudLibraryTaskの保持リスト */
	private	ArrayList<DownloadFromCloudLibraryTask>
			downloadTaskList= new ArrayList<DownloadFromCloudLibraryTask>();

	private DownloadFromCloudLibraryTaskManager() {};

	/**
	 * Created lazily on the first call and then kept in the static field for the rest of the
	 * process.
	 */
	public static DownloadFromCloudLibraryTaskManager getInstance() {
		if(_this == null) {
			_this= new DownloadFromCloudLibraryTaskManager();
		}

		return _this;
	}

	/**
	 * 非同期ダウンロード処理登録
	 * @param task		非同期ダウンロード処理タスク
	 */
	public void setDownloadContentFromCloudLibraryTask(DownloadFromCloudLibraryTask task) {
		Logput.v("setDownloadContentFromCloudLibraryTask");
		downloadTaskList.add(task);
	}

	/**
	 * 指定の非同期ダウンロード処理が処理終了したので削除
	 * @param task		削除対象の非同期ダウンロード処理タスク
	 */
	public void removeDownloadContentFromCloudLibraryTask(DownloadFromCloudLibraryTask task) {
		for(DownloadFromCloudLibraryTask t: downloadTaskList) {
			// Tasks are matched by hash code. The loop stops at the first match, so it does not
			// keep iterating the list after an element has been removed.
			if(t.hashCode() == task.hashCode()) {
				Logput.v("removeDownloadContentFromCloudLibraryTask");
				downloadTaskList.remove(t);
				break;
			}
		}
	}

	/**
	 * 処理中の非同期処理結果リスナー再登録
	 * @param listener		非同期処理結果リスナー
	 */
	public void setResultListener(DownloadFromCloudLibraryTask.ResultListener listener) {
		// Replaces the listener of every registered task with the same one; a null listener
		// silences them all.
		for(DownloadFromCloudLibraryTask t: downloadTaskList) {
			t.setOnAyncTaskResultListener(listener);
		}
	}
}
