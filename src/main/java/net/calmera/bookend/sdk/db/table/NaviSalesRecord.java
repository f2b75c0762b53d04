/*
 * Holds the sales navigation URL and message of one content, keyed by download_id. values() feeds
 * both the insert and the replace in NaviSalesTable, and from() rebuilds a record from a queried
 * row through the three-argument constructor.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The navigation (sales page) URL and message shown for one content.
 */
public class NaviSalesRecord {
	private String download_id;
	private String navi_url;
	private String navi_message;

	public NaviSalesRecord() {
	}

	public NaviSalesRecord(String download_id, String navi_url, String navi_message) {
		this.download_id = download_id;
		this.navi_url = navi_url;
		this.navi_message = navi_message;
	}

	/**
	 * download_id can be set but has no getter; only values() reads it, writing it as the row's
	 * key column, with null as NULL.
	 */
	public void setDownloadID(String v) { download_id = v; }
	public String getNaviURL() { return navi_url; }
	public void setNaviURL(String v) { navi_url = v; }
	public String getNaviMessage() { return navi_message; }
	public void setNaviMessage(String v) { navi_message = v; }

	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.DOWNLOAD_ID, download_id);
		TableUtil.put(v, ColumnName.NAVIGATE_URL, navi_url);
		TableUtil.put(v, ColumnName.NAVIGATE_MESSAGE, navi_message);
		return v;
	}

	static NaviSalesRecord from(Cursor c) {
		return new NaviSalesRecord(TableUtil.str(c, ColumnName.DOWNLOAD_ID), TableUtil.str(c, ColumnName.NAVIGATE_URL),
				TableUtil.str(c, ColumnName.NAVIGATE_MESSAGE));
	}
}
