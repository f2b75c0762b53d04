/*
 * Holds one annotation row and converts it both ways: values() turns the fields into ContentValues
 * for AnnotationTable to write, and from(Cursor) builds a record from a row that table's queries
 * return.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The annotation folder (data) of one content; updated marks it for upload, last_modify is NOT
 * NULL.
 */
public class AnnotationRecord {
	private String download_id;
	private String data;
	private boolean updated;
	private String last_modify;

	public String getDownload_id() { return download_id; }
	public void setDownload_id(String v) { download_id = v; }
	public String getData() { return data; }
	public void setData(String v) { data = v; }
	/**
	 * There is no getter; the flag takes effect through its column, which
	 * AnnotationTable.selectByUpdated filters on.
	 */
	public void setUpdated(boolean v) { updated = v; }
	public String getLast_modify() { return last_modify; }
	public void setLast_modify(String v) { last_modify = v; }

	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.DOWNLOAD_ID, download_id);
		TableUtil.put(v, ColumnName.ANNOTATION_DATA, data);
		// Stored as 1 or 0, the value that selectByUpdated matches with "1".
		v.put(ColumnName.ANNOTATION_UPDATED, updated ? 1 : 0);
		TableUtil.put(v, ColumnName.ANNOTATION_LAST_MODIFY, last_modify);
		return v;
	}

	static AnnotationRecord from(Cursor c) {
		AnnotationRecord r = new AnnotationRecord();
		r.download_id = TableUtil.str(c, ColumnName.DOWNLOAD_ID);
		r.data = TableUtil.str(c, ColumnName.ANNOTATION_DATA);
		Integer u = TableUtil.integer(c, ColumnName.ANNOTATION_UPDATED);
		// A NULL column reads as false, and any nonzero value, not only 1, reads as updated.
		r.updated = u != null && u != 0;
		r.last_modify = TableUtil.str(c, ColumnName.ANNOTATION_LAST_MODIFY);
		return r;
	}
}
