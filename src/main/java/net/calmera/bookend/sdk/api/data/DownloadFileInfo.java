package net.calmera.bookend.sdk.api.data;

/**
 * Progress of a download in bytes.
 */
public class DownloadFileInfo {
	public int version = 1;

	public long downloaded;
	public long file_size;

	public DownloadFileInfo(long downloaded, long file_size) {
		this.downloaded = downloaded;
		this.file_size = file_size;
	}
}
