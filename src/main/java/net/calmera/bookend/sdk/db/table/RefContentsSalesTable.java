/*
 * Keeps links from contents to sales entries. insertIfNotExist counts rows that match the
 * download_id and sales_id pair and inserts only when none does; deleteByDownloadID removes all of
 * a content's links.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.content.Context;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The ref_contents_sales table. The schema has no key, so insertIfNotExist keeps pairs unique.
 */
public class RefContentsSalesTable {
	static final String TABLE = "ref_contents_sales";
	private static final String BY_DL = ColumnName.REF_CONTENTS_SALES_DOWNLOAD_ID + "=?";

	public static void insertIfNotExist(Context context, RefContentsSalesRecord record) {
		String[] pair = { record.download_id, record.sales_id };
		// The placeholders take download_id, then sales_id, which matches the order of pair.
		if (TableUtil.exists(context, TABLE, BY_DL + " AND " + ColumnName.REF_CONTENTS_SALES_SALES_ID + "=?", pair)) return;
		ContentValues v = new ContentValues();
		v.put(ColumnName.REF_CONTENTS_SALES_DOWNLOAD_ID, record.download_id);
		v.put(ColumnName.REF_CONTENTS_SALES_SALES_ID, record.sales_id);
		TableUtil.db(context).insert(TABLE, null, v);
	}

	public static int deleteByDownloadID(Context context, String download_id) {
		return TableUtil.db(context).delete(TABLE, BY_DL, new String[] { download_id });
	}
}
