/*
 * Pairs the body bytes with the ContentType whose getValue gives the MIME string. The constructor
 * keeps the array reference as given, and getContent returns that same array.
 */
package net.calmera.bookend.sdk.http;

/**
 * A raw POST body and its MIME type.
 */
public class RequestBodyData {
    private final ContentType contentType;
    private final byte[] content;

    public RequestBodyData(ContentType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
