package net.calmera.bookend.sdk.api.param;

/**
 * check_code of the started mail address change.
 */
public class UpdateAuthIDStartResult {
	/** APIバージョン */
	public int version = 1;
	/** チェックコード */
	public String check_code;
}
