/*
 * Reads and writes annotation rows through TableUtil, converting them with AnnotationRecord.from
 * and AnnotationRecord.values; every lookup and update matches on the download_id column.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * The annotation table, keyed by download_id.
 */
public class AnnotationTable {
	static final String TABLE = "annotation";
	private static final String BY_ID = ColumnName.DOWNLOAD_ID + "=?";
	/**
	 * Adapts AnnotationRecord.from to TableUtil's row reader, so each query hands back records.
	 */
	private static final TableUtil.RowReader<AnnotationRecord> READER = new TableUtil.RowReader<AnnotationRecord>() {
		@Override
		public AnnotationRecord read(Cursor c) {
			return AnnotationRecord.from(c);
		}
	};

	public static AnnotationRecord selectByDownloadID(Context context, String download_id) {
		return TableUtil.queryOne(context, TABLE, BY_ID, new String[] { download_id }, READER);
	}

	/** The records waiting for upload (updated = 1). */
	public static ArrayList<AnnotationRecord> selectByUpdated(Context context) {
		return TableUtil.query(context, TABLE, ColumnName.ANNOTATION_UPDATED + "=?", new String[] { "1" }, null, null, READER);
	}

	public static long insertOrUpdate(Context context, AnnotationRecord record) {
		// CONFLICT_REPLACE deletes a row that clashes on a unique key and inserts the new one, so
		// one call serves both a first save and a resave; it returns the row id, or -1 on error.
		return TableUtil.db(context).insertWithOnConflict(TABLE, null, record.values(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static int update(Context context, AnnotationRecord record) {
		// Returns the number of rows changed; 0 means no row had this download_id, and then
		// nothing is inserted.
		return TableUtil.db(context).update(TABLE, record.values(), BY_ID, new String[] { record.getDownload_id() });
	}
}
