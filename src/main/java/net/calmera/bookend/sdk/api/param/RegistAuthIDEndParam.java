/*
 * Request parameter pairing a check code with a PIN code, version 1.
 */
package net.calmera.bookend.sdk.api.param;

public class RegistAuthIDEndParam {
	/** APIバージョン */
	public int version = 1;
	/** 本登録完了用チェックコード */
	public String check_code;
	/** ピンコード */
	public String pin_code;
}
