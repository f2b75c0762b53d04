/*
 * Request parameter bundling callback information, the currently active Activity and an Intent for
 * a startup step, with API version 1.
 */
package net.calmera.bookend.sdk.api.param;

import android.app.Activity;
import android.content.Intent;

import net.calmera.bookend.sdk.api.data.ApiCallbackInfo;

public class ProcessStartupParam {
	/** APIバージョン */
	public int version = 1;
	/** コールバック情報 */
	public ApiCallbackInfo api_callback_info;
	/** 現在アクティブなアクティビティ */
	public Activity activity;
	/** インテント */
	public Intent intent;
	/** コンストラクタ */
	public ProcessStartupParam() {
	}
}
