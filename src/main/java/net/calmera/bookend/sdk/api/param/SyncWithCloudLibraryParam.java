/*
 * Request parameter for cloud library sync: a sync interval in seconds, 300 by default, plus
 * callback information.
 */
package net.calmera.bookend.sdk.api.param;

import net.calmera.bookend.sdk.api.data.CallbackInfo;

public class SyncWithCloudLibraryParam {
	/** APIバージョン */
	public int version = 1;
	/** 同期間隔（秒） */
	public int time_interval = 300;
	/** コールバック情報 */
	public CallbackInfo callback_info;
	/** コンストラクタ */
	public SyncWithCloudLibraryParam() {
	}
}
