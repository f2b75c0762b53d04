/*
 * Request parameter holding only the API version, which defaults to 1.
 */
package net.calmera.bookend.sdk.api.param;

public class SyncAppMessageParam {
	/** APIバージョン */
	public int version = 1;
	/** コンストラクタ */
	public SyncAppMessageParam() {
	}

}
