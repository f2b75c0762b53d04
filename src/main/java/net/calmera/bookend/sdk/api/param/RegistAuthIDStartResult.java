package net.calmera.bookend.sdk.api.param;

/**
 * check_code goes with the PIN into RegistAuthIDEndParam.
 */
public class RegistAuthIDStartResult {
	/** APIバージョン */
	public int version = 1;
	/** チェックコード */
	public String check_code;
}
