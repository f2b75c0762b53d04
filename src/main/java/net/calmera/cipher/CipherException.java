package net.calmera.cipher;

/**
 * A cipher could not process its data.
 */
public class CipherException extends Exception {

	public CipherException(String message) {
		super(message);
	}

	public CipherException(String message, Throwable cause) {
		super(message, cause);
	}
}
