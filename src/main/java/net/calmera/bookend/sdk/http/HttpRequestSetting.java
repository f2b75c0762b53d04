package net.calmera.bookend.sdk.http;

/**
 * Connection settings of one request. Timeouts and the retry interval are in seconds.
 * HttpRequest counts retry_count down on this object, so each request needs its own.
 */
public class HttpRequestSetting {
    public int con_timeout = 30;
    public int so_timeout = 30;
    public int retry_count = 0;
    public int retry_interval = 0;

    @Override
    public String toString() {
        return "HttpRequestSetting [con_timeout=" + con_timeout + ", so_timeout=" + so_timeout
                + ", retry_count=" + retry_count + ", retry_interval=" + retry_interval + "]";
    }
}
