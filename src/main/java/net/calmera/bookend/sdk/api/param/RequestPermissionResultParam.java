package net.calmera.bookend.sdk.api.param;

/**
 * The values of Activity.onRequestPermissionsResult, handed on to the SDK.
 */
public class RequestPermissionResultParam {
	/** APIバージョン */
	public int version = 1;
	/** リクエストコード */
	public int requestCode;
	/** パーミッション */
	public String[] permissions;
	/** 許可結果 */
	public int[] grantResults;
}
