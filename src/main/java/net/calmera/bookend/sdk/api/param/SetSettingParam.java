/*
 * Request parameter for one setting, given as a code and a string value with an optional
 * application Context. The four constructors take a string or int value, with or without a
 * Context. An int value is stored as its decimal text, so 5 becomes "5". The constructors without
 * a Context leave app_context null.
 */
package net.calmera.bookend.sdk.api.param;

import android.content.Context;

public class SetSettingParam {
	/** APIバージョン */
	public int version = 1;
	/** 種別 */
	public int code;
	/** 値 */
	public String value;
	/** アプリケーションコンテキスト */
	public Context app_context;
	/** コンストラクタ */
	public SetSettingParam(int code, String value) {
		this.code = code;
		this.value = value;
	}
	public SetSettingParam(int code, String value, Context app_context) {
		this.code = code;
		this.value = value;
		this.app_context = app_context;
	}
	public SetSettingParam(int code, int value) {
		this.code = code;
		this.value = String.valueOf(value);
	}
	public SetSettingParam(int code, int value, Context app_context) {
		this.code = code;
		this.value = String.valueOf(value);
		this.app_context = app_context;
	}
}
