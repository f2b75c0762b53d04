/*
 * Holds one message row: the title, the text, a navigation URL with its title, five pairs of image
 * URL and image link, a notice date, a priority, a view date and the created and updated stamps.
 * values() turns every field into a column for MessageTable's whole-row write. from() reads a
 * queried row back by column name. Apart from from(), stamp() is the only code that sets created
 * and updated, so they can't be set from outside the package.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * One app message. created and updated are stamped by MessageTable.insertOrUpdate.
 */
public class MessageRecord {
	private String message_id;
	private String title;
	private String message_text;
	private String navigation_url;
	private String navigation_title;
	/**
	 * Each numbered slot pairs an image URL with an image link in two columns of its own, so
	 * adding a slot means a field, a getter and setter, a line in values() and a line in from().
	 */
	private String image1_url;
	private String image1_link;
	private String image2_url;
	private String image2_link;
	private String image3_url;
	private String image3_link;
	private String image4_url;
	private String image4_link;
	private String image5_url;
	private String image5_link;
	private String notice_date;
	/**
	 * Boxed so an unset priority can be told apart from 0: null keeps the column out of values(),
	 * while getPriority still reports 0.
	 */
	private Integer priority;
	private String view_date;
	private String created;
	private String updated;

	public String getMessage_id() { return message_id; }
	public void setMessage_id(String v) { message_id = v; }
	public String getTitle() { return title; }
	public void setTitle(String v) { title = v; }
	public String getMessage_text() { return message_text; }
	public void setMessage_text(String v) { message_text = v; }
	public String getNavigation_url() { return navigation_url; }
	public void setNavigation_url(String v) { navigation_url = v; }
	public String getNavigation_title() { return navigation_title; }
	public void setNavigation_title(String v) { navigation_title = v; }
	public String getImage1_url() { return image1_url; }
	public void setImage1_url(String v) { image1_url = v; }
	public String getImage1_link() { return image1_link; }
	public void setImage1_link(String v) { image1_link = v; }
	public String getImage2_url() { return image2_url; }
	public void setImage2_url(String v) { image2_url = v; }
	public String getImage2_link() { return image2_link; }
	public void setImage2_link(String v) { image2_link = v; }
	public String getImage3_url() { return image3_url; }
	public void setImage3_url(String v) { image3_url = v; }
	public String getImage3_link() { return image3_link; }
	public void setImage3_link(String v) { image3_link = v; }
	public String getImage4_url() { return image4_url; }
	public void setImage4_url(String v) { image4_url = v; }
	public String getImage4_link() { return image4_link; }
	public void setImage4_link(String v) { image4_link = v; }
	public String getImage5_url() { return image5_url; }
	public void setImage5_url(String v) { image5_url = v; }
	public String getImage5_link() { return image5_link; }
	public void setImage5_link(String v) { image5_link = v; }
	public String getNotice_date() { return notice_date; }
	public void setNotice_date(String v) { notice_date = v; }
	public int getPriority() { return priority == null ? 0 : priority; }
	public void setPriority(Integer v) { priority = v; }
	public String getView_date() { return view_date; }
	public void setView_date(String v) { view_date = v; }
	public String getCreated() { return created; }
	public String getUpdated() { return updated; }

	/**
	 * Builds a value for every column, null fields as NULL, except priority, which is left out
	 * when null. MessageTable replaces the whole row, so a null priority ends up as the column
	 * default, not as a priority stored earlier; a null created or updated would go in as NULL,
	 * which is why MessageTable stamps both first.
	 */
	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.MESSAGE_MESSAGE_ID, message_id);
		TableUtil.put(v, ColumnName.MESSAGE_TITLE, title);
		TableUtil.put(v, ColumnName.MESSAGE_MESSAGE_TEXT, message_text);
		TableUtil.put(v, ColumnName.MESSAGE_NAVIGATION_URL, navigation_url);
		TableUtil.put(v, ColumnName.MESSAGE_NAVIGATION_TITLE, navigation_title);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE1_URL, image1_url);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE1_LINK, image1_link);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE2_URL, image2_url);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE2_LINK, image2_link);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE3_URL, image3_url);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE3_LINK, image3_link);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE4_URL, image4_url);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE4_LINK, image4_link);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE5_URL, image5_url);
		TableUtil.put(v, ColumnName.MESSAGE_IMAGE5_LINK, image5_link);
		TableUtil.put(v, ColumnName.MESSAGE_NOTICE_DATE, notice_date);
		// NULL would override the column's DEFAULT 0.
		if (priority != null) v.put(ColumnName.MESSAGE_PRIORITY, priority);
		TableUtil.put(v, ColumnName.MESSAGE_VIEW_DATE, view_date);
		TableUtil.put(v, ColumnName.MESSAGE_CREATED, created);
		TableUtil.put(v, ColumnName.MESSAGE_UPDATED, updated);
		return v;
	}

	/**
	 * Reads by column name through TableUtil, so column order doesn't matter, and a column missing
	 * from the cursor yields null; a NULL priority comes back null, which getPriority turns into
	 * 0.
	 */
	static MessageRecord from(Cursor c) {
		MessageRecord r = new MessageRecord();
		r.message_id = TableUtil.str(c, ColumnName.MESSAGE_MESSAGE_ID);
		r.title = TableUtil.str(c, ColumnName.MESSAGE_TITLE);
		r.message_text = TableUtil.str(c, ColumnName.MESSAGE_MESSAGE_TEXT);
		r.navigation_url = TableUtil.str(c, ColumnName.MESSAGE_NAVIGATION_URL);
		r.navigation_title = TableUtil.str(c, ColumnName.MESSAGE_NAVIGATION_TITLE);
		r.image1_url = TableUtil.str(c, ColumnName.MESSAGE_IMAGE1_URL);
		r.image1_link = TableUtil.str(c, ColumnName.MESSAGE_IMAGE1_LINK);
		r.image2_url = TableUtil.str(c, ColumnName.MESSAGE_IMAGE2_URL);
		r.image2_link = TableUtil.str(c, ColumnName.MESSAGE_IMAGE2_LINK);
		r.image3_url = TableUtil.str(c, ColumnName.MESSAGE_IMAGE3_URL);
		r.image3_link = TableUtil.str(c, ColumnName.MESSAGE_IMAGE3_LINK);
		r.image4_url = TableUtil.str(c, ColumnName.MESSAGE_IMAGE4_URL);
		r.image4_link = TableUtil.str(c, ColumnName.MESSAGE_IMAGE4_LINK);
		r.image5_url = TableUtil.str(c, ColumnName.MESSAGE_IMAGE5_URL);
		r.image5_link = TableUtil.str(c, ColumnName.MESSAGE_IMAGE5_LINK);
		r.notice_date = TableUtil.str(c, ColumnName.MESSAGE_NOTICE_DATE);
		r.priority = TableUtil.integer(c, ColumnName.MESSAGE_PRIORITY);
		r.view_date = TableUtil.str(c, ColumnName.MESSAGE_VIEW_DATE);
		r.created = TableUtil.str(c, ColumnName.MESSAGE_CREATED);
		r.updated = TableUtil.str(c, ColumnName.MESSAGE_UPDATED);
		return r;
	}

	/**
	 * Package-private, so only code in this package, such as MessageTable.insertOrUpdate, can fill
	 * the two NOT NULL stamps before a write.
	 */
	void stamp(String created, String updated) {
		this.created = created;
		this.updated = updated;
	}
}
