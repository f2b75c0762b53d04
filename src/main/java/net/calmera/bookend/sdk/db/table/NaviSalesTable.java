package net.calmera.bookend.sdk.db.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The navi_sales table: one row per download_id.
 */
public class NaviSalesTable {
	static final String TABLE = "navi_sales";
	private static final TableUtil.RowReader<NaviSalesRecord> READER = new TableUtil.RowReader<NaviSalesRecord>() {
		@Override
		public NaviSalesRecord read(Cursor c) {
			return NaviSalesRecord.from(c);
		}
	};

	public static NaviSalesRecord selectByDownloadID(Context context, String download_id) {
		return TableUtil.queryOne(context, TABLE, ColumnName.DOWNLOAD_ID + "=?", new String[] { download_id }, READER);
	}

	/** Returns -1 when the content already has a row, which is then left as it was. */
	public static long insert(Context context, NaviSalesRecord record) {
		return TableUtil.db(context).insert(TABLE, null, record.values());
	}

	public static long insertOrUpdate(Context context, NaviSalesRecord record) {
		return TableUtil.db(context).insertWithOnConflict(TABLE, null, record.values(), SQLiteDatabase.CONFLICT_REPLACE);
	}
}
