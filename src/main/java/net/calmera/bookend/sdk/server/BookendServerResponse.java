package net.calmera.bookend.sdk.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.util.StringUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the XML replies of the Bookend server.
 */
public class BookendServerResponse {

	/**
	 * Every leaf element (one without child elements) at any depth, name to text; a name that
	 * repeats keeps its last value. The parser is read from where it stands to the end.
	 */
	public static HashMap<String, String> getResponseHashMap(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap<String, String> map = new HashMap<>();
		String name = null;
		StringBuilder text = new StringBuilder();
		for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
			if (ev == XmlPullParser.START_TAG) {
				name = parser.getName();
				text.setLength(0);
			} else if (ev == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (ev == XmlPullParser.END_TAG) {
				if (name != null) {
					map.put(name, text.toString());
				}
				name = null;
			}
		}
		return map;
	}

	/**
	 * With the parser on the START_TAG of an element: adds one group holding the element's leaf
	 * children, each named prefix + tag, then (after it) one group per child element that has
	 * children of its own, its fields named with that child's tag, TAG_SEPARATOR and the field
	 * tag ("ContentsNew/Title"). For the reply root call it with prefix "".
	 * <pre>
	 * &lt;Response&gt;&lt;Status&gt;11000&lt;/Status&gt;&lt;ContentsNew&gt;&lt;Title&gt;A&lt;/Title&gt;&lt;/ContentsNew&gt;&lt;/Response&gt;
	 * gives [[Status=11000], [ContentsNew/Title=A]]
	 * </pre>
	 */
	public static void getResponseListRecursive(XmlPullParser parser, ArrayList<ArrayList<NameValuePair>> list, String prefix)
			throws XmlPullParserException, IOException {
		readElement(parser, list, prefix);
	}

	/** Reads to the element's END_TAG; gives its text if it has no child elements, else null. */
	private static String readElement(XmlPullParser parser, ArrayList<ArrayList<NameValuePair>> list, String prefix)
			throws XmlPullParserException, IOException {
		ArrayList<NameValuePair> group = null;
		StringBuilder text = new StringBuilder();
		int ev;
		while ((ev = parser.next()) != XmlPullParser.END_TAG) {
			if (ev == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (ev == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (ev == XmlPullParser.START_TAG) {
				if (group == null) {
					group = new ArrayList<>();
					list.add(group);
				}
				String name = parser.getName();
				String value = readElement(parser, list, prefix + name + StringUtil.TAG_SEPARATOR);
				if (value != null) {
					group.add(new NameValuePair(prefix + name, value));
				}
			}
		}
		return group == null ? text.toString() : null;
	}
}
