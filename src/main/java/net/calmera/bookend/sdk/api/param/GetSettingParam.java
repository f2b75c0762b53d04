package net.calmera.bookend.sdk.api.param;

import android.content.Context;

/**
 * code is a setting code. A null app_context means the SDK's own context.
 */
public class GetSettingParam {
	/** APIバージョン */
	public int version = 1;
	/** 設定コード */
	public int code;
	/** コンテキスト */
	public Context app_context;

	public GetSettingParam(int code) {
		this.code = code;
	}
}
