package net.calmera.bookend.sdk.api;

/**
 * The error of an SDK operation: a return code and a message for the user.
 */
public class BookendException extends Exception {

	private final int returnCode;

	public BookendException(int returnCode, String message) {
		super(message);
		this.returnCode = returnCode;
	}

	public BookendException(int returnCode, String message, Throwable cause) {
		super(message, cause);
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
