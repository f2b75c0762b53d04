package net.calmera.bookend.sdk.api.param;

/**
 * Cancels the running streaming download of download_id.
 */
public class CancelDownloadMCSParam {
	/** APIバージョン */
	public int version = 1;
	/** ダウンロードID */
	public String download_id;
}
