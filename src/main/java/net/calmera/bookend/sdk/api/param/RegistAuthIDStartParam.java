package net.calmera.bookend.sdk.api.param;

/**
 * Starts registering mail_address; a PIN is mailed to it.
 */
public class RegistAuthIDStartParam {
	/** APIバージョン */
	public int version = 1;
	/** メールアドレス */
	public String mail_address;
}
