package net.calmera.bookendlib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL helpers.
 */
public class URLUtil {

	/** Opens a stream on the URL (http, https, file). */
	public static InputStream openStream(String url) throws IOException {
		return new URL(url).openStream();
	}

	/** "?k1=v1&k2=v2", each name and value URL-encoded as UTF-8; "" for no parameters. */
	public static String createQueryString(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sb.length() == 0 ? '?' : '&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
