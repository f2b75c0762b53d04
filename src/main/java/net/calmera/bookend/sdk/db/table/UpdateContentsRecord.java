/*
 * Holds one queued content update. The factory fills only download_id and last_access_date, and
 * values() and from() move all four fields to and from a row. UpdateContentsTable merges a later
 * record for the same content into the row already queued.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * A queued UpdateContents request (made while the server could not be reached), sent at the next
 * cloud library sync.
 */
public class UpdateContentsRecord {
	private String download_id;
	private String last_access_date;
	private Boolean delete_flag;
	private String last_modify;

	/** Queues a new last access date of a content. */
	public static UpdateContentsRecord createUpdateLastAccessDate(String download_id, String last_access_date) {
		// delete_flag and last_modify stay null here; a null last_modify goes in as NULL on insert
		// and is dropped by nonNull on update, so a last_modify already queued is kept.
		UpdateContentsRecord r = new UpdateContentsRecord();
		r.download_id = download_id;
		r.last_access_date = last_access_date;
		return r;
	}

	public String getDownloadID() { return download_id; }
	public String getLastAccessDate() { return last_access_date; }
	public Boolean getDeleteFlag() { return delete_flag; }
	public String getLastModify() { return last_modify; }

	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.DOWNLOAD_ID, download_id);
		TableUtil.put(v, ColumnName.LAST_ACCESS_DATE, last_access_date);
		TableUtil.put(v, ColumnName.DELETE_FLAG, delete_flag);
		TableUtil.put(v, ColumnName.LAST_MODIFY, last_modify);
		return v;
	}

	static UpdateContentsRecord from(Cursor c) {
		UpdateContentsRecord r = new UpdateContentsRecord();
		r.download_id = TableUtil.str(c, ColumnName.DOWNLOAD_ID);
		r.last_access_date = TableUtil.str(c, ColumnName.LAST_ACCESS_DATE);
		r.delete_flag = TableUtil.bool(c, ColumnName.DELETE_FLAG);
		r.last_modify = TableUtil.str(c, ColumnName.LAST_MODIFY);
		return r;
	}
}
