package net.calmera.bookend.sdk;

/**
 * The kinds of file stored for a content: the content itself, its thumbnail, and the media data of
 * progressive video.
 */
public enum ContentCategory {
	CONTENT_FILE,
	THUMBNAIL_FILE,
	MEDIADATA_FILE,
}
