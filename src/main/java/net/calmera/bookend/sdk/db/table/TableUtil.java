/*
 * Gives the table classes one writable database and a generic query loop. Each table passes a
 * RowReader that turns the cursor's current row into a record, and query collects those in cursor
 * order. The column readers return null for a NULL or absent column, the put overloads write NULL
 * for null, and nonNull strips those NULLs out for partial updates.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.calmera.bookend.sdk.db.ContentsDB;
import net.calmera.bookend.sdk.util.BoolUtil;

/**
 * Shared plumbing of the table classes: the database comes only from ContentsDB, TEXT booleans are
 * "true"/"false" (BoolUtil), and a null field is stored as NULL.
 */
class TableUtil {
	interface RowReader<T> {
		T read(Cursor c);
	}

	static SQLiteDatabase db(Context context) {
		return ContentsDB.getInstance(context).getWritableDatabase();
	}

	static <T> ArrayList<T> query(Context context, String table, String where, String[] args, String orderBy,
			String limit, RowReader<T> reader) {
		ArrayList<T> list = new ArrayList<>();
		// A null column list selects every column, which the readers need to look columns up by
		// name.
		Cursor c = db(context).query(table, null, where, args, null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				list.add(reader.read(c));
			}
		} finally {
			// Closed in finally, so the cursor is released even when a reader throws.
			c.close();
		}
		return list;
	}

	static <T> T queryOne(Context context, String table, String where, String[] args, RowReader<T> reader) {
		// Asks SQLite for at most one row; with no order given, the row that comes back for
		// several matches isn't fixed.
		ArrayList<T> list = query(context, table, where, args, null, "1", reader);
		return list.isEmpty() ? null : list.get(0);
	}

	static boolean exists(Context context, String table, String where, String[] args) {
		return DatabaseUtils.queryNumEntries(db(context), table, where, args) > 0;
	}

	static String str(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// getColumnIndex gives -1 for a column the cursor lacks, so a query without that column
		// reads as null instead of failing.
		return (i < 0 || c.isNull(i)) ? null : c.getString(i);
	}

	static Integer integer(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return (i < 0 || c.isNull(i)) ? null : c.getInt(i);
	}

	static Boolean bool(Cursor c, String column) {
		return BoolUtil.strToBool(str(c, column));
	}

	static void put(ContentValues v, String column, String value) {
		if (value == null) v.putNull(column); else v.put(column, value);
	}

	static void put(ContentValues v, String column, Integer value) {
		if (value == null) v.putNull(column); else v.put(column, value);
	}

	static void put(ContentValues v, String column, Boolean value) {
		put(v, column, BoolUtil.boolToStr(value));
	}

	/** Only the non-null fields: used where a partial record updates a stored row. */
	static ContentValues nonNull(ContentValues v) {
		ContentValues out = new ContentValues();
		for (String key : v.keySet()) {
			// Entries added by putNull hold null and fail both instanceof tests, so they are
			// dropped. For example, label_id "L1" with a NULL name yields only label_id.
			Object o = v.get(key);
			if (o instanceof String) out.put(key, (String) o);
			else if (o instanceof Integer) out.put(key, (Integer) o);
		}
		return out;
	}
}
