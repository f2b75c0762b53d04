/*
 * Public-field record for one message, with title, text, a navigation link, five image URL and
 * link pairs, dates and a priority.
 */
package net.calmera.bookend.sdk.api.data;

public class MessageInfo {
	public static final int PRIORITY_NORMAL = 0;
	public static final int PRIORITY_IMPORTANT = 1;

	public int version = 1;
	public String message_id;
	public String title;
	public String text;
	public String navigation_url;
	public String navigation_title;
	public String image1_url;
	public String image1_link;
	public String image2_url;
	public String image2_link;
	public String image3_url;
	public String image3_link;
	public String image4_url;
	public String image4_link;
	public String image5_url;
	public String image5_link;
	public String notice_date;
	/**
	 * Holds PRIORITY_NORMAL or PRIORITY_IMPORTANT; left unset it is 0, which reads as normal.
	 */
	public int priority;
	public String view_date;
	public String created;
	public String updated;

	@Override
	public String toString() {
		// Builds a debug string with every field in declaration order. String fields are wrapped
		// in single quotes and numbers are not, so a null title prints as title='null' while
		// priority 1 prints as priority=1.
		return "MessageInfo{" +
				"version=" + version +
				", message_id='" + message_id + '\'' +
				", title='" + title + '\'' +
				", text='" + text + '\'' +
				", navigation_url='" + navigation_url + '\'' +
				", navigation_title='" + navigation_title + '\'' +
				", image1_url='" + image1_url + '\'' +
				", image1_link='" + image1_link + '\'' +
				", image2_url='" + image2_url + '\'' +
				", image2_link='" + image2_link + '\'' +
				", image3_url='" + image3_url + '\'' +
				", image3_link='" + image3_link + '\'' +
				", image4_url='" + image4_url + '\'' +
				", image4_link='" + image4_link + '\'' +
				", image5_url='" + image5_url + '\'' +
				", image5_link='" + image5_link + '\'' +
				", notice_date='" + notice_date + '\'' +
				", priority=" + priority +
				", view_date='" + view_date + '\'' +
				", created='" + created + '\'' +
				", updated='" + updated + '\'' +
				'}';
	}
}
