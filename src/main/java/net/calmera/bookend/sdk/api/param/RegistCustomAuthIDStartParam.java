package net.calmera.bookend.sdk.api.param;

/**
 * Opens the custom authentication page; it takes no values.
 */
public class RegistCustomAuthIDStartParam {
	/** APIバージョン */
	public int version = 1;
}
