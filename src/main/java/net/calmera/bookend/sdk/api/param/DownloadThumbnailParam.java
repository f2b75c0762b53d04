package net.calmera.bookend.sdk.api.param;

/**
 * overwrite 0 keeps a thumbnail that is already there; 1 downloads it again.
 */
public class DownloadThumbnailParam {
	/** APIバージョン */
	public int version = 1;
	/** ダウンロードID */
	public String download_id;
	/** 上書きする場合は1 */
	public int overwrite;
}
