package net.calmera.bookend.sdk.db.table;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The update_license queue: one row per download_id.
 */
public class UpdateLicenseTable {
	static final String TABLE = "update_license";
	private static final String BY_ID = ColumnName.DOWNLOAD_ID + "=?";
	private static final TableUtil.RowReader<UpdateLicenseRecord> READER = new TableUtil.RowReader<UpdateLicenseRecord>() {
		@Override
		public UpdateLicenseRecord read(Cursor c) {
			return UpdateLicenseRecord.from(c);
		}
	};

	public static ArrayList<UpdateLicenseRecord> selectAll(Context context) {
		return TableUtil.query(context, TABLE, null, null, ColumnName.ID, null, READER);
	}

	/**
	 * A queued content keeps its row: view count changes add up (two offline views send -2), and a
	 * non-null shared_device replaces the stored one.
	 */
	public static void insertOrUpdate(Context context, UpdateLicenseRecord record) {
		String[] id = { record.getDownloadID() };
		UpdateLicenseRecord old = TableUtil.queryOne(context, TABLE, BY_ID, id, READER);
		if (old != null) {
			record.addBrowse(old.getBrowse());
			TableUtil.db(context).update(TABLE, TableUtil.nonNull(record.values()), BY_ID, id);
		} else {
			TableUtil.db(context).insert(TABLE, null, record.values());
		}
	}

	public static int deleteAll(Context context) {
		return TableUtil.db(context).delete(TABLE, null, null);
	}
}
