package net.calmera.bookend.sdk.api.param;

import android.app.Activity;
import android.content.Context;

import net.calmera.bookend.sdk.api.data.NetworkSetting;

/**
 * environment 1 is production, 2 staging, 3 customer staging. icon_id is a drawable resource id
 * and must not be 0.
 */
public class InitParam {
	/** APIバージョン */
	public int version = 1;
	/** 接続環境 */
	public int environment;
	/** オーナーID */
	public int owner_id;
	/** カスタム名 */
	public String custom_name;
	/** アプリ名 */
	public String app_name;
	/** アイコンのリソースID */
	public int icon_id;
	/** 通信設定 */
	public NetworkSetting network_setting;
	/** アプリケーションコンテキスト */
	public Context app_context;
	/** 呼び出し元のActivity */
	public Activity activity;
}
