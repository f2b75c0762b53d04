package net.calmera.bookend.sdk;

/**
 * The outside viewer apps that content may be handed to.
 */
public enum ViewerType {
	EPUB_VIEWER,
	ADOBE_READER,
	BOOKEND_PDF_VIEWER,
}
