package net.calmera.bookend.sdk.api.param;

/**
 * type 1 looks the content up by download_id.
 */
public class GetContentParam {
	/** APIバージョン */
	public int version = 1;
	/** 取得種別：ダウンロードID */
	public final static int TYPE_DOWNLOAD_ID = 1;
	/** 取得種別 */
	public int type;
	/** ダウンロードID */
	public String download_id;
}
