package net.calmera.bookend.epubviewer.webview;

/**
 * A downloaded file of a streamed book does not match the MD5 hash its distribution lists.
 */
public class HashValueNotMatchedException extends Exception {
    public HashValueNotMatchedException(String message) {
        super(message);
    }
}
