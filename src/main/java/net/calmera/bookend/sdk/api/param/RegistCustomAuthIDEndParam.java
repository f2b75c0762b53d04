package net.calmera.bookend.sdk.api.param;

import android.app.Activity;

import net.calmera.bookend.sdk.api.data.ApiCallbackInfo;
import net.calmera.bookend.sdk.api.data.CustomAuthInfo;

/**
 * Finishes a custom authentication with the token in info; the result comes through
 * api_callback_info.
 */
public class RegistCustomAuthIDEndParam {
	/** APIバージョン */
	public int version = 1;
	/** カスタム認証情報 */
	public CustomAuthInfo info;
	/** 呼び出し元のActivity */
	public Activity activity;
	/** コールバック情報 */
	public ApiCallbackInfo api_callback_info;
}
