package net.calmera.bookend.sdk.api.data;

/**
 * Result of a registered redeem code: its type and the subscription name.
 */
public class RegistCodeResult {
	public int version = 1;
	public int type;
	public String subscriptionName;
}
