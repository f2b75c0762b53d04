package net.calmera.bookend.sdk.api.param;

import android.app.Activity;

import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.ContentInfo;

/**
 * temporary and trial contents are deleted after viewing.
 */
public class StartViewContentParam {
	/** APIバージョン */
	public int version = 1;
	/** 閲覧するコンテンツ */
	public ContentInfo content_info;
	/** コールバック情報 */
	public CallbackInfo callback_info;
	/** 一時コンテンツ */
	public boolean temporary;
	/** 試し読み */
	public boolean trial;
	/** 呼び出し元のActivity */
	public Activity activity;
}
