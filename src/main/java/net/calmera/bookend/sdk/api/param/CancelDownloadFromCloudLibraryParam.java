package net.calmera.bookend.sdk.api.param;

/**
 * Cancels the running cloud library download of download_id.
 */
public class CancelDownloadFromCloudLibraryParam {
	/** APIバージョン */
	public int version = 1;
	/** ダウンロードID */
	public String download_id;
}
