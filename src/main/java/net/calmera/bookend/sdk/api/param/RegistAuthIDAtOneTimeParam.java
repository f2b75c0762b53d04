/*
 * Request parameter holding a mail address and the API version, 1.
 */
package net.calmera.bookend.sdk.api.param;

public class RegistAuthIDAtOneTimeParam {
	/** APIバージョン */
	public int version = 1;
	/** メールアドレス */
	public String mail_address;
	/**
	 * コンストラクタ 
	 */
	public RegistAuthIDAtOneTimeParam() {
	}
}
