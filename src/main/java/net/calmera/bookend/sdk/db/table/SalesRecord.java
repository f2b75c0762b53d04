/*
 * Carries one sales entry, keyed by sales_id, with a title, a URL, an icon URL and a numeric type.
 * values() is its only mapping: SalesTable uses it for inserts, and after TableUtil.nonNull for
 * updates. No Cursor reader exists here.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * One row of the sales table. A field left null is not written over a stored row (see
 * SalesTable.insertOrUpdate).
 */
public class SalesRecord {
	private String sales_id;
	private String sales_title;
	private String sales_url;
	private String icon_url;
	/**
	 * Boxed so an unknown type can stay null: values() then writes NULL, and an update leaves the
	 * stored type as it was.
	 */
	private Integer type;

	public String getSalesID() { return sales_id; }
	public void setSalesID(String v) { sales_id = v; }
	public String getSalesTitle() { return sales_title; }
	public void setSalesTitle(String v) { sales_title = v; }
	public String getSalesUrl() { return sales_url; }
	public void setSalesUrl(String v) { sales_url = v; }
	public String getIconUrl() { return icon_url; }
	public void setIconUrl(String v) { icon_url = v; }
	public Integer getType() { return type; }
	public void setType(Integer v) { type = v; }

	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.SALES_SALES_ID, sales_id);
		TableUtil.put(v, ColumnName.SALES_SALES_TITLE, sales_title);
		TableUtil.put(v, ColumnName.SALES_SALES_URL, sales_url);
		TableUtil.put(v, ColumnName.SALES_ICON_URL, icon_url);
		TableUtil.put(v, ColumnName.SALES_TYPE, type);
		return v;
	}
}
