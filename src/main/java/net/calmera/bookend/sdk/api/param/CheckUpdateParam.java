package net.calmera.bookend.sdk.api.param;

import android.app.Activity;

import net.calmera.bookend.sdk.api.data.CallbackInfo;

/**
 * The result of the update check comes through callback_info.
 */
public class CheckUpdateParam {
	/** APIバージョン */
	public int version = 1;
	/** コールバック情報 */
	public CallbackInfo callback_info;
	/** 呼び出し元のActivity */
	public Activity activity;
}
