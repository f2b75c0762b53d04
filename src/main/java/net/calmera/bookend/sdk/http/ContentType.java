package net.calmera.bookend.sdk.http;

/**
 * MIME types of request bodies (not the file-type codes of net.calmera.bookend.sdk.ContentType).
 */
public enum ContentType {
    APPLICATION_X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded"),
    APPLICATION_OCTET_STREAM("application/octet-stream");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
