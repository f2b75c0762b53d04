package net.calmera.bookend.sdk;

/**
 * A download was cancelled by the user.
 */
public class CancelException extends Exception {

	public CancelException() {
		super("cancelled");
	}
}
