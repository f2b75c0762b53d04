/*
 * An immutable pair of download_id and label_id whose fields RefContentsLabelTable reads directly;
 * from() builds one from a queried row, with null for a NULL column.
 */
package net.calmera.bookend.sdk.db.table;

import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * A link of one content (download_id) to one label.
 */
public class RefContentsLabelRecord {
	final String download_id;
	final String label_id;

	public RefContentsLabelRecord(String download_id, String label_id) {
		this.download_id = download_id;
		this.label_id = label_id;
	}

	public String getLabelId() { return label_id; }

	static RefContentsLabelRecord from(Cursor c) {
		return new RefContentsLabelRecord(TableUtil.str(c, ColumnName.REF_CONTENTS_LABEL_DOWNLOAD_ID),
				TableUtil.str(c, ColumnName.REF_CONTENTS_LABEL_LABEL_ID));
	}
}
