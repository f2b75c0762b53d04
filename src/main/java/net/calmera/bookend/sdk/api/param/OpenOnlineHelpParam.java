package net.calmera.bookend.sdk.api.param;

/**
 * help_url, when set, replaces the default help page.
 */
public class OpenOnlineHelpParam {
	/** APIバージョン */
	public int version = 1;
	/** ヘルプのURL */
	public String help_url;
}
