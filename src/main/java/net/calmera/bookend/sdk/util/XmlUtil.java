package net.calmera.bookend.sdk.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * XML helpers for server replies.
 */
public class XmlUtil {

	/** Whether the data is XML text (its first non-blank character is '<'), not zip or zlib data. */
	public static boolean isXmlData(byte[] data) {
		if (data == null) {
			return false;
		}
		int i = 0;
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
			i = 3; // UTF-8 BOM
		}
		for (; i < data.length; i++) {
			if (!Character.isWhitespace(data[i])) {
				return data[i] == '<';
			}
		}
		return false;
	}

	/** The text of the first element named tag, or null when there is none. */
	public static String getXmlNodeValue(String xml, String tag) {
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(xml));
			for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
				if (type == XmlPullParser.START_TAG && tag.equals(xpp.getName())) {
					return xpp.nextText();
				}
			}
		} catch (XmlPullParserException | IOException e) {
			return null;
		}
		return null;
	}
}
