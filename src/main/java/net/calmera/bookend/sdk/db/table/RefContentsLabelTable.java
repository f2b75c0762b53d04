/*
 * Manages links from contents to labels: a lookup by content, an insert that skips duplicates, and
 * removal by content or by label, all through TableUtil's shared database.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The ref_contents_label table. The schema has no key, so insertIfNotExist keeps pairs unique.
 */
public class RefContentsLabelTable {
	static final String TABLE = "ref_contents_label";
	private static final String BY_DL = ColumnName.REF_CONTENTS_LABEL_DOWNLOAD_ID + "=?";
	/**
	 * Its two placeholders take download_id first, then label_id, so every argument array must
	 * keep that order.
	 */
	private static final String BY_PAIR = BY_DL + " AND " + ColumnName.REF_CONTENTS_LABEL_LABEL_ID + "=?";
	private static final TableUtil.RowReader<RefContentsLabelRecord> READER = new TableUtil.RowReader<RefContentsLabelRecord>() {
		@Override
		public RefContentsLabelRecord read(Cursor c) {
			return RefContentsLabelRecord.from(c);
		}
	};

	/** The label link of a content (the first one), or null when it has none. */
	public static RefContentsLabelRecord selectByDownloadID(Context context, String download_id) {
		// No order is given, so for a content with several labels, which link counts as first is
		// whatever SQLite returns.
		return TableUtil.queryOne(context, TABLE, BY_DL, new String[] { download_id }, READER);
	}

	public static void insertIfNotExist(Context context, RefContentsLabelRecord record) {
		String[] pair = { record.download_id, record.label_id };
		// Adding the same pair twice does nothing: the count query finds the row and the method
		// returns before the insert.
		if (TableUtil.exists(context, TABLE, BY_PAIR, pair)) return;
		ContentValues v = new ContentValues();
		v.put(ColumnName.REF_CONTENTS_LABEL_DOWNLOAD_ID, record.download_id);
		v.put(ColumnName.REF_CONTENTS_LABEL_LABEL_ID, record.label_id);
		TableUtil.db(context).insert(TABLE, null, v);
	}

	public static int deleteByDownloadID(Context context, String download_id) {
		return TableUtil.db(context).delete(TABLE, BY_DL, new String[] { download_id });
	}

	public static int deleteByLabelID(Context context, String label_id) {
		// Removes the label's links from every content; the label row itself stays in place.
		return TableUtil.db(context).delete(TABLE, ColumnName.REF_CONTENTS_LABEL_LABEL_ID + "=?", new String[] { label_id });
	}
}
