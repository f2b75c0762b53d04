/*
 * Holds one app message decoded from a group of name/value pairs of the kind GetAppMessage's
 * parser produces. createFromNameValueList strips the parent tag from each name and copies
 * matching values into the fields, leaving null any field whose tag is absent. toString prints
 * only the ID, title, notice date and priority.
 */
package net.calmera.bookend.sdk.server.api.data;

import java.util.ArrayList;

import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * One Message record of GetAppMessage.
 */
public class AppMessage {
	public String messageID;
	public String title;
	public String messageText;
	public String navigationURL;
	public String navigationTitle;
	/**
	 * The five image URLs and five link URLs sit in numbered fields, each filled from the tag with
	 * the same number.
	 */
	public String imageURL1;
	public String imageURL2;
	public String imageURL3;
	public String imageURL4;
	public String imageURL5;
	public String linkURL1;
	public String linkURL2;
	public String linkURL3;
	public String linkURL4;
	public String linkURL5;
	public String noticeDate;
	/**
	 * Boxed so that a missing Priority tag leaves null instead of 0.
	 */
	public Integer priority;

	/** Builds one record from a Message group; names that are not recognised are ignored. */
	public static AppMessage createFromNameValueList(ArrayList<NameValuePair> list) {
		AppMessage m = new AppMessage();
		for (NameValuePair np : list) {
			// Removing the parent tag lets the bare names below match tags nested under Message.
			String name = StringUtil.removeParentTagName(np.getName());
			String value = np.getValue();

			if (name.equals("MessageID")) {
				m.messageID = value;
			} else if (name.equals("Title")) {
				m.title = value;
			} else if (name.equals("MessageText")) {
				m.messageText = value;
			} else if (name.equals("NavigationURL")) {
				m.navigationURL = value;
			} else if (name.equals("NavigationTitle")) {
				m.navigationTitle = value;
			} else if (name.equals("ImageURL1")) {
				m.imageURL1 = value;
			} else if (name.equals("ImageURL2")) {
				m.imageURL2 = value;
			} else if (name.equals("ImageURL3")) {
				m.imageURL3 = value;
			} else if (name.equals("ImageURL4")) {
				m.imageURL4 = value;
			} else if (name.equals("ImageURL5")) {
				m.imageURL5 = value;
			} else if (name.equals("LinkURL1")) {
				m.linkURL1 = value;
			} else if (name.equals("LinkURL2")) {
				m.linkURL2 = value;
			} else if (name.equals("LinkURL3")) {
				m.linkURL3 = value;
			} else if (name.equals("LinkURL4")) {
				m.linkURL4 = value;
			} else if (name.equals("LinkURL5")) {
				m.linkURL5 = value;
			} else if (name.equals("NoticeDate")) {
				m.noticeDate = value;
			} else if (name.equals("Priority")) {
				// Integer.parseInt throws NumberFormatException on non-numeric Priority text.
				// Nothing here catches it, so it ends the whole GetAppMessage parse.
				m.priority = Integer.parseInt(value);
			}
		}
		return m;
	}

	@Override
	public String toString() {
		// The message text and the URL fields are left out of this log form.
		return "AppMessage [messageID=" + messageID + ", title=" + title + ", noticeDate=" + noticeDate
				+ ", priority=" + priority + "]";
	}
}
