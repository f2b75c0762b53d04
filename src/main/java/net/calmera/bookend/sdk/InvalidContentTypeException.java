package net.calmera.bookend.sdk;

/**
 * A content-type code or name that is not known.
 */
public class InvalidContentTypeException extends Exception {

	public InvalidContentTypeException(String message) {
		super(message);
	}
}
