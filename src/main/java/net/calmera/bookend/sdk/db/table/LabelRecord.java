/*
 * Maps a label row to and from Android's ContentValues and Cursor. values() builds the full column
 * set that LabelTable uses to insert or update, and from() reads a queried row back into a record
 * by column name. label_id, name and last_modify go in as NULL when null, so the rule of leaving
 * stored fields alone rests on LabelTable filtering those out.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * One row of the label table. A field left null is not written over a stored row (see
 * LabelTable.insertOrUpdate).
 */
public class LabelRecord {
	private String label_id;
	private String name;
	private Boolean delete_flag;
	private String last_modify;

	public LabelRecord() {
	}

	/**
	 * The boolean is boxed here, so a record built with this constructor always carries a delete
	 * flag; only the no-argument constructor or setDeleteFlag(null) leaves it null.
	 */
	public LabelRecord(String label_id, String name, boolean delete_flag, String last_modify) {
		this.label_id = label_id;
		this.name = name;
		this.delete_flag = delete_flag;
		this.last_modify = last_modify;
	}

	public String getLabelID() { return label_id; }
	public void setLabelID(String v) { label_id = v; }
	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public Boolean getDeleteFlag() { return delete_flag; }
	public void setDeleteFlag(Boolean v) { delete_flag = v; }
	public void setLastModify(String v) { last_modify = v; }

	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.LABEL_LABEL_ID, label_id);
		TableUtil.put(v, ColumnName.LABEL_NAME, name);
		TableUtil.put(v, ColumnName.LABEL_DELETE_FLAG, delete_flag);
		TableUtil.put(v, ColumnName.LABEL_LAST_MODIFY, last_modify);
		return v;
	}

	static LabelRecord from(Cursor c) {
		LabelRecord r = new LabelRecord();
		r.label_id = TableUtil.str(c, ColumnName.LABEL_LABEL_ID);
		r.name = TableUtil.str(c, ColumnName.LABEL_NAME);
		r.delete_flag = TableUtil.bool(c, ColumnName.LABEL_DELETE_FLAG);
		r.last_modify = TableUtil.str(c, ColumnName.LABEL_LAST_MODIFY);
		return r;
	}
}
