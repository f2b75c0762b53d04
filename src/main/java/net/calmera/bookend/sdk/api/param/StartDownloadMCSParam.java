package net.calmera.bookend.sdk.api.param;

import android.app.Activity;

import net.calmera.bookend.sdk.api.data.CallbackInfo;

/**
 * Starts the streaming download of download_id; progress comes through callback_info.
 */
public class StartDownloadMCSParam {
	/** APIバージョン */
	public int version = 1;
	/** ダウンロードID */
	public String download_id;
	/** 呼び出し元のActivity */
	public Activity activity;
	/** コールバック情報 */
	public CallbackInfo callback_info;
}
