package net.calmera.bookend.sdk.api.data;

/**
 * Network settings of the server requests: timeout and retry interval in seconds.
 */
public class NetworkSetting {
	public int version = 1;

	public int timeout;
	public int retry_count;
	public int retry_interval;

	/** A new instance with the defaults; the caller may change it. */
	public static NetworkSetting getDefaultSetting() {
		NetworkSetting setting = new NetworkSetting();
		setting.timeout = 30;
		setting.retry_count = 3;
		setting.retry_interval = 3;
		return setting;
	}
}
