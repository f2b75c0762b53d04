package net.calmera.bookend.sdk.db.table;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.calmera.bookend.sdk.db.ColumnName;
import net.calmera.bookend.sdk.db.ContentsDB;
import net.calmera.bookend.sdk.util.BoolUtil;

/**
 * The contents table: one row per download_id, the records of the shelf and the cloud library.
 */
public class ContentsTable {
	static final String TABLE = "contents";

	/** Sort orders of select; equal keys keep the insertion order in the same direction. */
	public enum OrderType {
		DOWNLOAD_DATE_DESC(ColumnName.DOWNLOAD_DATE + " DESC, " + ColumnName.ID + " DESC"),
		DOWNLOAD_DATE_ASC(ColumnName.DOWNLOAD_DATE + " ASC, " + ColumnName.ID + " ASC"),
		TITLE_DESC(ColumnName.TITLE + " DESC, " + ColumnName.ID + " DESC"),
		TITLE_ASC(ColumnName.TITLE + " ASC, " + ColumnName.ID + " ASC"),
		AUTHOR_DESC(ColumnName.AUTHOR + " DESC, " + ColumnName.ID + " DESC"),
		AUTHOR_ASC(ColumnName.AUTHOR + " ASC, " + ColumnName.ID + " ASC");

		final String orderBy;

		OrderType(String orderBy) {
			this.orderBy = orderBy;
		}
	}

	/** Row filters of select besides the delete flag. */
	public enum FilterType {
		NONE
	}

	private static final TableUtil.RowReader<ContentsRecord> READER = new TableUtil.RowReader<ContentsRecord>() {
		@Override
		public ContentsRecord read(Cursor c) {
			return ContentsRecord.from(c);
		}
	};

	public static ContentsRecord selectByDownloadID(Context context, String download_id) {
		return TableUtil.queryOne(context, TABLE, ColumnName.DOWNLOAD_ID + "=?", new String[] { download_id }, READER);
	}

	/**
	 * One page of records: limit rows from offset, in the given order. Rows the cloud library
	 * marked deleted are included only with includeDeleted (the shelf lists them, and opening one
	 * reports the deletion and removes it).
	 */
	public static ArrayList<ContentsRecord> select(Context context, int offset, int limit, OrderType order,
			FilterType filter, boolean includeDeleted) {
		String where = null;
		String[] args = null;
		if (!includeDeleted) {
			where = ColumnName.DELETE_FLAG + "<>?";
			args = new String[] { BoolUtil.boolToStr(true) };
		}
		return TableUtil.query(context, TABLE, where, args, order.orderBy, offset + "," + limit, READER);
	}

	public static int count(Context context) {
		return ContentsDB.getInstance(context).count(TABLE);
	}

	/** expiry_date and delete_flag must be set (NOT NULL); returns the row id or -1. */
	public static long insert(Context context, ContentsRecord record) {
		return TableUtil.db(context).insert(TABLE, null, record.values());
	}

	/** Writes every field of the record to the row with its download_id. */
	public static int update(Context context, ContentsRecord record) {
		return TableUtil.db(context).update(TABLE, record.values(), ColumnName.DOWNLOAD_ID + "=?",
				new String[] { record.getDownload_id() });
	}

	public static int deleteByDownloadID(Context context, String download_id) {
		return TableUtil.db(context).delete(TABLE, ColumnName.DOWNLOAD_ID + "=?", new String[] { download_id });
	}
}
