package net.calmera.krpdflib;

/**
 * The file is not a PDF, or its structure is broken.
 */
public class InvalidPdfException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPdfException(String message)
	{
		super(message);
	}
}
