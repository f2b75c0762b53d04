package net.calmera.bookend.sdk.api.param;

/**
 * Result of GetAuthID: the registered authentication ID (the mail address).
 */
public class GetAuthIDResult {
	/** APIバージョン */
	public int version = 1;
	/** 認証ID */
	public String auth_id;
}
