package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.calmera.bookend.sdk.db.ColumnName;
import net.calmera.bookend.sdk.util.BoolUtil;

/**
 * The label table, keyed by label_id; name is NOT NULL.
 */
public class LabelTable {
	static final String TABLE = "label";

	public enum OrderType {
		NAME_ASC(ColumnName.LABEL_NAME + " ASC"),
		NAME_DESC(ColumnName.LABEL_NAME + " DESC");

		final String orderBy;

		OrderType(String orderBy) {
			this.orderBy = orderBy;
		}
	}

	private static final TableUtil.RowReader<LabelRecord> READER = new TableUtil.RowReader<LabelRecord>() {
		@Override
		public LabelRecord read(Cursor c) {
			return LabelRecord.from(c);
		}
	};
	private static final String BY_ID = ColumnName.LABEL_LABEL_ID + "=?";

	public static LabelRecord selectByLabelID(Context context, String label_id) {
		return TableUtil.queryOne(context, TABLE, BY_ID, new String[] { label_id }, READER);
	}

	public static LabelRecord selectByLabelName(Context context, String name) {
		return TableUtil.queryOne(context, TABLE, ColumnName.LABEL_NAME + "=?", new String[] { name }, READER);
	}

	/** Every label by name; labels flagged deleted only with includeDeleted. */
	public static ArrayList<LabelRecord> select(Context context, OrderType order, boolean includeDeleted) {
		String where = null;
		String[] args = null;
		if (!includeDeleted) {
			where = ColumnName.LABEL_DELETE_FLAG + " IS NULL OR " + ColumnName.LABEL_DELETE_FLAG + "<>?";
			args = new String[] { BoolUtil.boolToStr(true) };
		}
		return TableUtil.query(context, TABLE, where, args, order.orderBy, null, READER);
	}

	/**
	 * A stored label gets the record's non-null fields; a new one is inserted, with an empty name
	 * when the record has none (name is NOT NULL, and a sync may send a label without it).
	 */
	public static void insertOrUpdate(Context context, LabelRecord record) {
		String[] id = { record.getLabelID() };
		if (TableUtil.exists(context, TABLE, BY_ID, id)) {
			TableUtil.db(context).update(TABLE, TableUtil.nonNull(record.values()), BY_ID, id);
		} else {
			ContentValues v = record.values();
			if (record.getName() == null) v.put(ColumnName.LABEL_NAME, "");
			TableUtil.db(context).insert(TABLE, null, v);
		}
	}

	public static int deleteByLabelID(Context context, String label_id) {
		return TableUtil.db(context).delete(TABLE, BY_ID, new String[] { label_id });
	}
}
