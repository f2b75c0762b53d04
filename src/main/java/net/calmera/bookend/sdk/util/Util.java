package net.calmera.bookend.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.calmera.bookendlib.Logput;
import net.calmera.util.Base16Encode;

/**
 * The SDK's helpers. copyStream comes from the shared net.calmera.bookendlib.util.Util.
 */
public class Util extends net.calmera.bookendlib.util.Util {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] genRandomData(int size) {
		byte[] data = new byte[size];
		RANDOM.nextBytes(data);
		return data;
	}

	/** Lowercase hex. */
	public static String base16enc(byte[] data) {
		return Base16Encode.enc(data);
	}

	/** The first size bytes that the hex string (either case) stands for. */
	public static byte[] base16dec(String hex, int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	public static String base64enc(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] base64dec(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logput.w("close failed", e);
			}
		}
	}

	public static void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Whether a file stands at the path. */
	public static boolean checkFile(String path) {
		return new File(path).isFile();
	}

	/** The app's versionName; "" when it can't be read. */
	public static String getAppVer(Context context) {
		try {
			String ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return ver == null ? "" : ver;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The host's address, or null when it can't be resolved. */
	public static String getIPAddressFromHost(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			Logput.w("cannot resolve " + host, e);
			return null;
		}
	}

	public static HashMap<String, String> getQueryParameters(Uri uri) {
		HashMap<String, String> params = new HashMap<>();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}

	public static String addQueryParameterUrl(String url, String name, String value) {
		return Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString();
	}

	/**
	 * Compares dotted version strings part by part as numbers ("1.10" is after "1.9");
	 * a missing part counts as 0. Negative, zero or positive as v1 is before, equal to or after v2.
	 */
	public static int compareVersionString(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseIntIgnoreException(a[i].trim(), 0) : 0;
			int y = i < b.length ? parseIntIgnoreException(b[i].trim(), 0) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	public static int parseIntIgnoreException(String str, int defaultValue) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A message may come in several languages as a JSON object keyed by language code
	 * ({"ja":"...","en":"..."}): this gives the device language's text, else English, else the first.
	 * Any other string is a message in one language and comes back as it is.
	 */
	public static String getLocaleMessageFromMultiLanguageString(String str) {
		if (str == null || !str.trim().startsWith("{")) {
			return str;
		}
		try {
			JSONObject json = new JSONObject(str);
			String lang = getLanguage();
			if (json.has(lang)) {
				return json.getString(lang);
			}
			if (json.has("en")) {
				return json.getString("en");
			}
			Iterator<String> keys = json.keys();
			return keys.hasNext() ? json.getString(keys.next()) : "";
		} catch (JSONException e) {
			return str;
		}
	}
}
