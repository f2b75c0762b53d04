package net.calmera.bookend.sdk.api.data;

/**
 * A store the app can open. url may hold the placeholders ((UID)) and ((UNAME)); type 2 opens it
 * in a browser.
 */
public class StoreInfo {
	public int version = 1;
	public String url;
	public int type;
}
