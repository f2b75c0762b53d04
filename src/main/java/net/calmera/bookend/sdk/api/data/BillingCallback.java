package net.calmera.bookend.sdk.api.data;

/**
 * Receives a purchase result; tag is the caller's own object.
 */
public interface BillingCallback {
	public void onProcess(BillingResult billingResult, Object tag);
}
