package net.calmera.bookend.sdk.api.param;

import android.app.Activity;

/**
 * Texts of the reading-log consent dialog and the activity that shows it.
 */
public class ShowReadingLogDialogParam {
	/** APIバージョン */
	public int version = 1;
	/** タイトル */
	public String title;
	/** メッセージ */
	public String message;
	/** はいボタン */
	public String yes_button;
	/** いいえボタン */
	public String no_button;
	/** 呼び出し元のActivity */
	public Activity activity;
}
