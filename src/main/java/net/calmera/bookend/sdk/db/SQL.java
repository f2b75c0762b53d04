/*
 * Collects the DDL strings that ContentsDB runs to create and drop the app's eleven tables, built
 * by concatenating ColumnName constants. The CREATE strings give the schema at the current
 * database version. They are used for new files and by the upgrade steps that add whole tables,
 * while the columns the upgrade path adds with ALTER must be kept in step with the definitions
 * here. The DROP strings match the CREATE list table for table.
 */
package net.calmera.bookend.sdk.db;

/**
 * The contents table holds one row per download. download_id is UNIQUE NOT NULL, so a second
 * insert with the same id fails, while contents_id may repeat across rows. contents_id,
 * expiry_date and delete_flag are also NOT NULL, and annotation defaults to 0. Dates, file_size
 * and crc32 are stored as TEXT, so ordering or comparing them compares strings.
 */
public class SQL {
    //create tables
    public static final String CREATE_CONTENTS_TABLE = "create table contents("
            + ColumnName.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ColumnName.CONTENTS_ID + " TEXT NOT NULL,"
            + ColumnName.DOWNLOAD_ID + " TEXT UNIQUE NOT NULL,"
            + ColumnName.TITLE + " TEXT,"
            + ColumnName.AUTHOR + " TEXT,"
            + ColumnName.KEYWORDS + " TEXT,"
            + ColumnName.DISTRIBUTOR_NAME + " TEXT,"
            + ColumnName.DISTRIBUTOR_URL + " TEXT,"
            + ColumnName.FILE_PATH + " TEXT,"
            + ColumnName.ENCRYPTION_KEY + " TEXT,"
            + ColumnName.KRPDF_FORMAT_VER + " INTEGER,"
            + ColumnName.CONTENTS_DL_URL + " TEXT,"
            + ColumnName.THUMB_PATH + " TEXT,"
            + ColumnName.THUMB_DL_URL + " TEXT,"
            + ColumnName.DOWNLOAD_DATE + " TEXT,"
            + ColumnName.LAST_ACCESS_DATE + " TEXT,"
            + ColumnName.EXPIRY_DATE + " TEXT NOT NULL,"
            + ColumnName.INVALID_PLATFORM + " TEXT,"
            + ColumnName.FILE_SIZE + " TEXT,"
            + ColumnName.ORIGINAL_FILE_NAME + " TEXT,"
            + ColumnName.PAGE_COUNT + " INTEGER,"
            + ColumnName.LAST_MODIFY + " TEXT,"
            + ColumnName.LABEL_ID + " TEXT,"
            + ColumnName.SALES_ID + " TEXT,"
            + ColumnName.SHARED_DEVICE_M + " INTEGER,"
            + ColumnName.SHARED_DEVICE_D + " INTEGER,"
            + ColumnName.BROWSE_M + " INTEGER,"
            + ColumnName.BROWSE_D + " INTEGER,"
            + ColumnName.PRINT_M + " INTEGER,"
            + ColumnName.PRINT_D + " INTEGER,"
            + ColumnName.TYPE + " TEXT,"
            + ColumnName.OWNER_PASSWORD + " TEXT,"
            + ColumnName.CRC32 + " TEXT,"
            + ColumnName.MAIN_VIEW + " INTEGER,"
            + ColumnName.DL_STATUS + " INTEGER,"
            + ColumnName.DL_PROGRESS + " INTEGER,"
            + ColumnName.DELETE_FLAG + " TEXT NOT NULL,"
            + ColumnName.VIEWER_TYPE + " TEXT,"
            + ColumnName.ANNOTATION + " INTEGER DEFAULT 0"
            + ");";

    /**
     * Holds one row per download_id. Unlike in contents, delete_flag may be null here.
     */
    public static final String CREATE_UP_CON_TABLE = "create table update_contents("
            + ColumnName.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ColumnName.DOWNLOAD_ID + " TEXT UNIQUE NOT NULL,"
            + ColumnName.LAST_ACCESS_DATE + " TEXT,"
            + ColumnName.DELETE_FLAG + " TEXT,"
            + ColumnName.LAST_MODIFY + " TEXT"
            + ");";

    /**
     * Holds one row per download_id, with shared_device as TEXT and browse as INTEGER.
     */
    public static final String CREATE_UP_LIC_TABLE = "create table update_license("
            + ColumnName.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ColumnName.DOWNLOAD_ID + " TEXT UNIQUE NOT NULL,"
            + ColumnName.SHARED_DEVICE + " TEXT,"
            + ColumnName.BROWSE + " INTEGER"
            + ");";

    /**
     * Runs for new files and in the upgrade step for version 1 or older. It stores one navigation
     * URL and message per download_id.
     */
    public static final String CREATE_NAVI_SALES_TABLE = "create table navi_sales("
            + ColumnName.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ColumnName.DOWNLOAD_ID + " TEXT UNIQUE NOT NULL,"
            + ColumnName.NAVIGATE_URL + " TEXT,"
            + ColumnName.NAVIGATE_MESSAGE + " TEXT"
            + ");";

    /**
     * The order id is UNIQUE NOT NULL, so each order is stored once. The product and download ids
     * may be null and can repeat.
     */
    public static final String CREATE_PURCHASE_TABLE = "create table purchased("
            + ColumnName.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ColumnName.PURCHASED_ORDER_ID + " TEXT UNIQUE NOT NULL,"
            + ColumnName.PURCHASED_PRODUCT_ID + " TEXT,"
            + ColumnName.PURCHASED_DOWNLOAD_ID + " TEXT"
            + ");";

    /**
     * download_id is the PRIMARY KEY here instead of an _id column, so each download has at most
     * one annotation row. updated defaults to 0, and last_modify must be set on insert.
     */
    public static final String CREATE_ANNOTATION_TABLE = "create table annotation("
            + ColumnName.DOWNLOAD_ID + " TEXT PRIMARY KEY,"
            + ColumnName.ANNOTATION_DATA + " TEXT,"
            + ColumnName.ANNOTATION_UPDATED + " INTEGER DEFAULT 0,"
            + ColumnName.ANNOTATION_LAST_MODIFY + " TEXT NOT NULL"
            + ");";

    /**
     * label_id is a TEXT key supplied by the caller, not generated, and every label needs a name.
     */
    public static final String CREATE_LABEL_TABLE = "create table label("
            + ColumnName.LABEL_ID + " TEXT PRIMARY KEY,"
            + ColumnName.LABEL_NAME + " TEXT NOT NULL,"
            + ColumnName.LABEL_DELETE_FLAG + " TEXT,"
            + ColumnName.LABEL_LAST_MODIFY + " TEXT"
            + ");";

    /**
     * sales_id is a caller-supplied TEXT key. type is INTEGER here, while contents stores its type
     * as TEXT.
     */
    public static final String CREATE_SALES_TABLE = "create table sales("
            + ColumnName.SALES_SALES_ID + " TEXT PRIMARY KEY,"
            + ColumnName.SALES_SALES_TITLE + " TEXT,"
            + ColumnName.SALES_SALES_URL + " TEXT,"
            + ColumnName.SALES_ICON_NAME + " TEXT,"
            + ColumnName.SALES_ICON_URL + " TEXT,"
            + ColumnName.SALES_TYPE + " INTEGER"
            + ");";

    /**
     * Links contents rows, by download_id, to labels, so one download can carry many labels and
     * one label many downloads. With no key, inserting an existing pair adds a duplicate row.
     */
    public static final String CREATE_REF_CONTENTS_LABEL_TABLE = "create table ref_contents_label("
            + ColumnName.REF_CONTENTS_LABEL_DOWNLOAD_ID + " TEXT NOT NULL,"
            + ColumnName.REF_CONTENTS_LABEL_LABEL_ID + " TEXT NOT NULL"
            + ");";

    /**
     * Links contents rows, by download_id, to sales entries in the same many-to-many way.
     * Duplicate pairs are likewise accepted.
     */
    public static final String CREATE_REF_CONTENTS_SALES_TABLE = "create table ref_contents_sales("
            + ColumnName.REF_CONTENTS_SALES_DOWNLOAD_ID + " TEXT NOT NULL,"
            + ColumnName.REF_CONTENTS_SALES_SALES_ID + " TEXT NOT NULL"
            + ");";

    /**
     * message_id is a caller-supplied key. The table stores up to five image URL and link pairs
     * per message, priority defaults to 0, and created and updated are required.
     */
    public static final String CREATE_MESSAGE_TABLE = "create table message("
            + ColumnName.MESSAGE_MESSAGE_ID + " TEXT PRIMARY KEY,"
            + ColumnName.MESSAGE_TITLE + " TEXT,"
            + ColumnName.MESSAGE_MESSAGE_TEXT + " TEXT,"
            + ColumnName.MESSAGE_NAVIGATION_URL + " TEXT,"
            + ColumnName.MESSAGE_NAVIGATION_TITLE + " TEXT,"
            + ColumnName.MESSAGE_IMAGE1_URL + " TEXT,"
            + ColumnName.MESSAGE_IMAGE1_LINK + " TEXT,"
            + ColumnName.MESSAGE_IMAGE2_URL + " TEXT,"
            + ColumnName.MESSAGE_IMAGE2_LINK + " TEXT,"
            + ColumnName.MESSAGE_IMAGE3_URL + " TEXT,"
            + ColumnName.MESSAGE_IMAGE3_LINK + " TEXT,"
            + ColumnName.MESSAGE_IMAGE4_URL + " TEXT,"
            + ColumnName.MESSAGE_IMAGE4_LINK + " TEXT,"
            + ColumnName.MESSAGE_IMAGE5_URL + " TEXT,"
            + ColumnName.MESSAGE_IMAGE5_LINK + " TEXT,"
            + ColumnName.MESSAGE_NOTICE_DATE + " TEXT,"
            + ColumnName.MESSAGE_PRIORITY + " INTEGER DEFAULT 0,"
            + ColumnName.MESSAGE_VIEW_DATE + " TEXT,"
            + ColumnName.MESSAGE_CREATED + " TEXT NOT NULL,"
            + ColumnName.MESSAGE_UPDATED + " TEXT NOT NULL"
            + ");";

    //drop tables
    public static final String DROP_CONTENTS_TABLE = "DROP TABLE contents;";

    /**
     * None of the DROP strings has IF EXISTS, so each fails on a missing table. dropAllTable runs
     * them in the same order as the CREATE list.
     */
    public static final String DROP_UP_CON_TABLE = "DROP TABLE update_contents;";

    public static final String DROP_UP_LIC_TABLE = "DROP TABLE update_license;";

    public static final String DROP_NAVI_SALES_TABLE = "DROP TABLE navi_sales;";

    public static final String DROP_PURCHASE_TABLE = "DROP TABLE purchased;";

    public static final String DROP_ANNOTATION_TABLE = "DROP TABLE annotation;";

    public static final String DROP_LABEL_TABLE = "DROP TABLE label;";

    public static final String DROP_SALES_TABLE = "DROP TABLE sales;";

    public static final String DROP_REF_CONTENTS_LABEL_TABLE = "DROP TABLE ref_contents_label;";

    public static final String DROP_REF_CONTENTS_SALES_TABLE = "DROP TABLE ref_contents_sales;";

    public static final String DROP_MESSAGE_TABLE = "DROP TABLE message;";
}
