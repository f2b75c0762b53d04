/*
 * Owns the app's SQLite file and its schema through Android's SQLiteOpenHelper, using the
 * statements in SQL. getInstance hands out one shared instance. The helper opens the file lazily
 * on the first getReadableDatabase or getWritableDatabase call, running onCreate for a new file or
 * onUpgrade when the stored version is below DB_VERSION. The public createAllTable, dropAllTable
 * and reset rebuild the schema on demand, and count returns a table's row count.
 */
package net.calmera.bookend.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import net.calmera.bookendlib.Logput;

public class ContentsDB extends SQLiteOpenHelper {
    private static final String DB_FILENAME = "contents.db";
    /**
     * Raising this makes the helper call onUpgrade on existing files. Each bump needs a matching
     * step in onUpgrade and the same change in the SQL create strings, or new and upgraded
     * databases will have different schemas.
     */
    private static final int DB_VERSION = 10;

    /**
     * Private, so callers obtain the helper only through getInstance.
     */
    private ContentsDB(Context context) {
        super(context, DB_FILENAME, null, DB_VERSION);
    }

    /**
     * Lives for the whole process. The helper keeps the Context from the first getInstance call,
     * and later context arguments are ignored.
     */
    private static ContentsDB _this;

    public static ContentsDB getInstance(Context context) {
        if (_this == null) {
            _this = new ContentsDB(context);
        }
        return _this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logput.i("Create contents.cb : ver." + DB_VERSION);
        createAllTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logput.i("Update contents.db : " + oldVersion + " => " + newVersion);
        try {
            db.beginTransaction();
            // Steps run only when the target is DB_VERSION; for any other target the transaction
            // commits with no change. The blocks are separate ifs, not else-if, and each brings
            // the schema up one version, so a database falls through every later step. For
            // example, oldVersion 6 creates label, sales and both ref tables, then adds
            // viewer_type, creates message and adds annotation.
            if (newVersion == DB_VERSION) {
                if (oldVersion <= 1) {
                    db.execSQL(SQL.CREATE_NAVI_SALES_TABLE);
                }
                if (oldVersion <= 2) {
                    // ALTER TABLE appends the column at the end, so upgraded contents tables order
                    // their columns differently from fresh ones. Read columns by name, not by
                    // position.
                    db.execSQL("ALTER TABLE contents ADD krpdf_format_ver INTEGER;");
                }
                if (oldVersion <= 3) {
                    db.execSQL(SQL.CREATE_PURCHASE_TABLE);
                }
                if (oldVersion <= 4) {
                    db.execSQL("ALTER TABLE contents ADD dl_status INTEGER;");
                    db.execSQL("ALTER TABLE contents ADD dl_progress INTEGER;");
                }
                if (oldVersion <= 5) {
                    db.execSQL(SQL.CREATE_ANNOTATION_TABLE);
                }
                if (oldVersion <= 6) {
                    db.execSQL(SQL.CREATE_LABEL_TABLE);
                    db.execSQL(SQL.CREATE_SALES_TABLE);
                    db.execSQL(SQL.CREATE_REF_CONTENTS_LABEL_TABLE);
                    db.execSQL(SQL.CREATE_REF_CONTENTS_SALES_TABLE);
                }
                if (oldVersion <= 7) {
                    db.execSQL("ALTER TABLE contents ADD viewer_type TEXT;");
                }
                if (oldVersion <= 8) {
                    db.execSQL(SQL.CREATE_MESSAGE_TABLE);
                }
                if (oldVersion <= 9) {
                    db.execSQL("ALTER TABLE contents ADD annotation INTEGER DEFAULT 0;");
                }
            }
            // If any statement above throws, this line is skipped and endTransaction rolls back
            // every step, keeping the old schema while the exception propagates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates all eleven tables in one transaction. The CREATE statements have no IF NOT EXISTS,
     * so any existing table makes it throw, and nothing is kept.
     */
    private void createAllTable(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.execSQL(SQL.CREATE_CONTENTS_TABLE);
            db.execSQL(SQL.CREATE_UP_CON_TABLE);
            db.execSQL(SQL.CREATE_UP_LIC_TABLE);
            db.execSQL(SQL.CREATE_NAVI_SALES_TABLE);
            db.execSQL(SQL.CREATE_PURCHASE_TABLE);
            db.execSQL(SQL.CREATE_ANNOTATION_TABLE);
            db.execSQL(SQL.CREATE_LABEL_TABLE);
            db.execSQL(SQL.CREATE_SALES_TABLE);
            db.execSQL(SQL.CREATE_REF_CONTENTS_LABEL_TABLE);
            db.execSQL(SQL.CREATE_REF_CONTENTS_SALES_TABLE);
            db.execSQL(SQL.CREATE_MESSAGE_TABLE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the same eleven tables. DROP TABLE has no IF EXISTS, so one missing table makes it
     * throw and rolls back all the drops.
     */
    private void dropAllTable(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.execSQL(SQL.DROP_CONTENTS_TABLE);
            db.execSQL(SQL.DROP_UP_CON_TABLE);
            db.execSQL(SQL.DROP_UP_LIC_TABLE);
            db.execSQL(SQL.DROP_NAVI_SALES_TABLE);
            db.execSQL(SQL.DROP_PURCHASE_TABLE);
            db.execSQL(SQL.DROP_ANNOTATION_TABLE);
            db.execSQL(SQL.DROP_LABEL_TABLE);
            db.execSQL(SQL.DROP_SALES_TABLE);
            db.execSQL(SQL.DROP_REF_CONTENTS_LABEL_TABLE);
            db.execSQL(SQL.DROP_REF_CONTENTS_SALES_TABLE);
            db.execSQL(SQL.DROP_MESSAGE_TABLE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Static, so the path can be found without opening the database. The path is returned whether
     * or not the file exists yet.
     */
    public static File getDataBaseFile(Context context) {
        return context.getDatabasePath(DB_FILENAME);
    }

    public void createAllTable() {
        createAllTable(getWritableDatabase());
    }

    public void dropAllTable() {
        dropAllTable(getWritableDatabase());
    }

    /**
     * The drop and the create run in two separate transactions, so if creation fails after the
     * drop has committed, the tables stay dropped.
     */
    public void reset() {
        dropAllTable();
        createAllTable();
    }

    /**
     * Fetches every row of the named table and returns the cursor's count; an empty table or a
     * null cursor gives 0. tableName is used as the query's table, so it must name an existing
     * table such as contents.
     */
    public int count(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        int size = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                size = cursor.getCount();
            }
            cursor.close();
        }
        return size;
    }
}
