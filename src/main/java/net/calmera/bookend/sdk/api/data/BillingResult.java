/*
 * Carries one billing event as a version, type, status and message, all set by the constructor.
 */
package net.calmera.bookend.sdk.api.data;

public class BillingResult {
	public static final int STATUS_NOT_SUPPORTED = 0;
	public static final int STATUS_SUPPORTED = 1;

	/**
	 * Status must be read together with type because values repeat across the constant groups. For
	 * example, status 1 is STATUS_RESPONSE_OK for TYPE_REQUEST_PURCHASE_RESPONSE but
	 * STATUS_STATE_PURCHASED for TYPE_PURCHASE_STATE_CHANGE.
	 */
	public static final int TYPE_BILLING_SUPPORTED = 1;
	public static final int TYPE_PURCHASE_STATE_CHANGE = 2;
	public static final int TYPE_REQUEST_PURCHASE_RESPONSE = 3;
	public static final int TYPE_REQUEST_TRANSACTION_RESTORE = 4;

	// タイプがTYPE_REQUEST_PURCHASE_RESPONSEの時に使用するステータス定数
	public static final int STATUS_RESPONSE_OK = 1;
	public static final int STATUS_RESPONSE_CANCELED = 2;
	public static final int STATUS_RESPONSE_ERROR = 3;

	// タイプがTYPE_PURCHASE_STATE_CHANGEの時に使用するステータス定数
	public static final int STATUS_STATE_PURCHASED = 1;
	public static final int STATUS_STATE_CANCELED = 2;
	public static final int STATUS_STATE_REFUNDED = 3;

	public int version = 1;
	public int type = 0;
	public int status = 0;
	public String msg = null;

	public BillingResult(int version, int type, int status, String msg) {
		this.version = version;
		this.type = type;
		this.status = status;
		this.msg = msg;
	}
}
