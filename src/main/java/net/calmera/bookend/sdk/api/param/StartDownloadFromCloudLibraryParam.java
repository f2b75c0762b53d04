/*
 * Request parameter naming one cloud library download by ID, with callback information the call
 * reports through, version 1.
 */
package net.calmera.bookend.sdk.api.param;

import net.calmera.bookend.sdk.api.data.CallbackInfo;

public class StartDownloadFromCloudLibraryParam {
	/** APIバージョン */
	public int version = 1;
	/** ダウンロードID */
	public String download_id;
	/** コールバック情報 */
	public CallbackInfo callback_info;
	/** コンストラクタ */
	public StartDownloadFromCloudLibraryParam() {
	}
}
