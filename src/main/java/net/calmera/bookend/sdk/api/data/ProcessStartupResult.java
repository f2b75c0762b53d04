package net.calmera.bookend.sdk.api.data;

/**
 * What a startup URL asked for: type tells the kind and data carries its object (for example a
 * DownloadContentInfo, a ContentInfo or a CustomAuthInfo). Type 0 means nothing to do.
 */
public class ProcessStartupResult {
	public int version = 1;
	public int type;
	public Object data;
}
