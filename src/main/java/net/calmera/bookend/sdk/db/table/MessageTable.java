/*
 * Reads message rows through TableUtil and, on each write, fills in the two date stamps before it
 * replaces the row whole.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.calmera.bookend.sdk.db.ColumnName;
import net.calmera.bookend.sdk.util.DateUtil;

/**
 * The message table, keyed by message_id.
 */
public class MessageTable {
	static final String TABLE = "message";
	private static final String BY_ID = ColumnName.MESSAGE_MESSAGE_ID + "=?";
	private static final TableUtil.RowReader<MessageRecord> READER = new TableUtil.RowReader<MessageRecord>() {
		@Override
		public MessageRecord read(Cursor c) {
			return MessageRecord.from(c);
		}
	};

	/**
	 * No ORDER BY is given, so rows come back in whatever order SQLite returns them.
	 */
	public static ArrayList<MessageRecord> selectAll(Context context) {
		return TableUtil.query(context, TABLE, null, null, null, null, READER);
	}

	public static MessageRecord selectByMessageID(Context context, String message_id) {
		return TableUtil.queryOne(context, TABLE, BY_ID, new String[] { message_id }, READER);
	}

	/**
	 * Writes the whole record. created (NOT NULL) keeps the record's own value, else the stored
	 * row's, else now; updated (NOT NULL) is now.
	 */
	public static void insertOrUpdate(Context context, MessageRecord record) {
		// The current UTC time, as one string, serves as updated and, for a new row, as created
		// too, so a new row's two stamps are equal.
		String now = DateUtil.calendarToString(DateUtil.getNowUTC());
		String created = record.getCreated();
		if (created == null) {
			MessageRecord old = selectByMessageID(context, record.getMessage_id());
			created = (old != null) ? old.getCreated() : now;
		}
		// Sets the stamps on the caller's own record, so after the call that record holds the
		// created and updated that were stored.
		record.stamp(created, now);
		TableUtil.db(context).insertWithOnConflict(TABLE, null, record.values(), SQLiteDatabase.CONFLICT_REPLACE);
	}
}
