package net.calmera.bookend.sdk.api.param;

/**
 * Asks for the registered authentication ID; it takes no values.
 */
public class GetAuthIDParam {
	/** APIバージョン */
	public int version = 1;
}
