package net.calmera.bookend.sdk.api.param;

import android.app.Activity;

/**
 * The activity the app resumes with.
 */
public class ResumeAppParam {
	/** APIバージョン */
	public int version = 1;
	/** 呼び出し元のActivity */
	public Activity activity;
}
