/*
 * Each constant carries its HTTP method token, which getValue returns as the request method.
 */
package net.calmera.bookend.sdk.http;

/**
 * HTTP request methods.
 */
public enum Method {
    GET("GET"),
    POST("POST");

    private final String value;

    Method(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
