/*
 * Request parameter carrying the download request information and callback information for a
 * download from a web site, version 1.
 */
package net.calmera.bookend.sdk.api.param;

import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;

public class StartDownloadFromWebSiteParam {
	/** APIバージョン */
	public int version = 1;
	/** ダウンロードリクエスト情報 */
	public DownloadContentInfo download_info;
	/** コールバック情報 */
	public CallbackInfo callback_info;
	/** コンストラクタ */
	public StartDownloadFromWebSiteParam() {
	}
}
