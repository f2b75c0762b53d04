package net.calmera.bookend.sdk.http;

/**
 * The server answered with an HTTP status other than 200 (after redirects and retries).
 * Not an IOException: callers tell "offline" and "server refused" apart by the type.
 */
public class HttpErrorException extends Exception {
    public HttpErrorException(String message, int httpCode) {
        super(message + " (HTTP " + httpCode + ")");
    }
}
