package net.calmera.bookend.sdk.api.param;

/**
 * Starts changing the registered mail address to new_mail_address.
 */
public class UpdateAuthIDStartParam {
	/** APIバージョン */
	public int version = 1;
	/** 新しいメールアドレス */
	public String new_mail_address;
}
