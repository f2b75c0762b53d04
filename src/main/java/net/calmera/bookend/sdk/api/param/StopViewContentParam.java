package net.calmera.bookend.sdk.api.param;

import android.app.Activity;

/**
 * The activity that gets back control after viewing.
 */
public class StopViewContentParam {
	/** APIバージョン */
	public int version = 1;
	/** 呼び出し元のActivity */
	public Activity activity;
}
