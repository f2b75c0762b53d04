package net.calmera.krpdflib;

/**
 * The PDF uses a feature this library does not handle (e.g. a cross-reference stream or a filter other than FlateDecode).
 */
public class UnsupportedPdfException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedPdfException(String message)
	{
		super(message);
	}
}
