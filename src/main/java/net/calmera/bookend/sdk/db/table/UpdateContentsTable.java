/*
 * Adds a row for a new download_id or merges a record into the existing row; selectAll reads the
 * whole queue and deleteAll clears it.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The update_contents queue: one row per download_id.
 */
public class UpdateContentsTable {
	static final String TABLE = "update_contents";
	private static final String BY_ID = ColumnName.DOWNLOAD_ID + "=?";
	private static final TableUtil.RowReader<UpdateContentsRecord> READER = new TableUtil.RowReader<UpdateContentsRecord>() {
		@Override
		public UpdateContentsRecord read(Cursor c) {
			return UpdateContentsRecord.from(c);
		}
	};

	public static ArrayList<UpdateContentsRecord> selectAll(Context context) {
		// Ordered by the ID column; an update doesn't change a row's ID, so a merged entry keeps
		// its place in the queue.
		return TableUtil.query(context, TABLE, null, null, ColumnName.ID, null, READER);
	}

	/** A queued content keeps its row: the record's non-null fields replace the stored ones. */
	public static void insertOrUpdate(Context context, UpdateContentsRecord record) {
		String[] id = { record.getDownloadID() };
		// For example, queuing access dates "A" and then "B" for one content leaves one row, whose
		// last_access_date is "B".
		if (TableUtil.exists(context, TABLE, BY_ID, id)) {
			TableUtil.db(context).update(TABLE, TableUtil.nonNull(record.values()), BY_ID, id);
		} else {
			TableUtil.db(context).insert(TABLE, null, record.values());
		}
	}

	public static int deleteAll(Context context) {
		return TableUtil.db(context).delete(TABLE, null, null);
	}
}
