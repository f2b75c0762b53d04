package net.calmera.bookend.sdk.db.table;

import android.content.Context;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The sales table, keyed by sales_id.
 */
public class SalesTable {
	static final String TABLE = "sales";
	private static final String BY_ID = ColumnName.SALES_SALES_ID + "=?";

	/** A stored entry gets the record's non-null fields; a new one is inserted. */
	public static void insertOrUpdate(Context context, SalesRecord record) {
		String[] id = { record.getSalesID() };
		if (TableUtil.exists(context, TABLE, BY_ID, id)) {
			TableUtil.db(context).update(TABLE, TableUtil.nonNull(record.values()), BY_ID, id);
		} else {
			TableUtil.db(context).insert(TABLE, null, record.values());
		}
	}

	public static int deleteBySalesID(Context context, String sales_id) {
		return TableUtil.db(context).delete(TABLE, BY_ID, new String[] { sales_id });
	}
}
