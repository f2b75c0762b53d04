/*
 * Holds the SQLite column names as compile-time String constants, so the DDL in SQL and any
 * queries spell each column the same way. The first block names the columns of the contents table,
 * and each later block, under its table comment, names the columns of one other table. Several
 * constants in different blocks share the same value because those tables reuse a column name.
 */
package net.calmera.bookend.sdk.db;

public class ColumnName {
    /**
     * _id is the INTEGER PRIMARY KEY AUTOINCREMENT column in contents, update_contents,
     * update_license, navi_sales and purchased, so its values are generated by SQLite rather than
     * supplied on insert.
     */
    public static final String ID = "_id";
    public static final String CONTENTS_ID = "contents_id";
    /**
     * UNIQUE NOT NULL in contents, update_contents, update_license and navi_sales, so each of
     * those tables holds at most one row per download id. The annotation and ref_contents_* tables
     * link to contents through this same value.
     */
    public static final String DOWNLOAD_ID = "download_id";
    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    public static final String KEYWORDS = "keywords";
    public static final String DISTRIBUTOR_NAME = "distributor_name";
    public static final String DISTRIBUTOR_URL = "distributor_url";
    public static final String FILE_PATH = "file_path";
    public static final String ENCRYPTION_KEY = "EncryptionKey";
    /**
     * The upgrade step for databases at version 2 or older adds this column with ALTER TABLE. On
     * upgraded databases it therefore sits at the end of contents, not where CREATE_CONTENTS_TABLE
     * places it.
     */
    public static final String KRPDF_FORMAT_VER = "krpdf_format_ver";
    public static final String CONTENTS_DL_URL = "contents_dl_url";
    public static final String THUMB_PATH = "thumb_path";
    public static final String THUMB_DL_URL = "thumb_dl_url";
    public static final String DOWNLOAD_DATE = "download_date";
    public static final String LAST_ACCESS_DATE = "last_access_date";
    public static final String EXPIRY_DATE = "expiry_date";
    public static final String INVALID_PLATFORM = "invalid_platform";
    public static final String FILE_SIZE = "file_size";
    public static final String ORIGINAL_FILE_NAME = "original_file_name";
    public static final String PAGE_COUNT = "page_count";
    public static final String LAST_MODIFY = "last_modify";
    public static final String LABEL_ID = "label_id";
    public static final String SALES_ID = "sales_id";
    /**
     * These six INTEGER columns of contents come in M/D pairs. update_license instead keeps a
     * single SHARED_DEVICE and BROWSE per download.
     */
    public static final String SHARED_DEVICE_M = "shared_device_m";
    public static final String SHARED_DEVICE_D = "shared_device_d";
    public static final String BROWSE_M = "browse_m";
    public static final String BROWSE_D = "browse_d";
    public static final String PRINT_M = "print_m";
    public static final String PRINT_D = "print_d";
    public static final String TYPE = "type";
    public static final String OWNER_PASSWORD = "owner_password";
    public static final String CRC32 = "crc32";
    public static final String MAIN_VIEW = "main_view";
    /**
     * dl_status and dl_progress are INTEGER columns that one upgrade step adds together, for
     * databases at version 4 or older.
     */
    public static final String DL_STATUS = "dl_status";
    public static final String DL_PROGRESS = "dl_progress";
    /**
     * TEXT NOT NULL in contents, so every insert there must supply it. update_contents uses the
     * same name without the NOT NULL.
     */
    public static final String DELETE_FLAG = "delete_flag";
    public static final String VIEWER_TYPE = "viewer_type";
    /**
     * An INTEGER DEFAULT 0 column of contents, separate from the annotation table. The version-9
     * upgrade step adds it with the same default, so existing rows read 0 after upgrading.
     */
    public static final String ANNOTATION = "annotation";

    //for update licenses table
    public static final String SHARED_DEVICE = "shared_device";
    /**
     * SHARED_DEVICE is declared TEXT and BROWSE INTEGER in CREATE_UP_LIC_TABLE.
     */
    public static final String BROWSE = "browse";

    //for navi sales url table
    public static final String NAVIGATE_URL = "navi_url";
    public static final String NAVIGATE_MESSAGE = "navi_message";

    //for annotation table
    public static final String ANNOTATION_DATA = "data";
    /**
     * ANNOTATION_UPDATED defaults to 0 and ANNOTATION_LAST_MODIFY is NOT NULL. The annotation
     * table's key is the column named by DOWNLOAD_ID.
     */
    public static final String ANNOTATION_UPDATED = "updated";
    /**
     * This is the same string as LAST_MODIFY and LABEL_LAST_MODIFY; the table-specific names only
     * show which table a statement targets.
     */
    public static final String ANNOTATION_LAST_MODIFY = "last_modify";

    //for label table
    public static final String LABEL_LABEL_ID = "label_id";
    public static final String LABEL_DELETE_FLAG = "delete_flag";
    public static final String LABEL_NAME = "name";
    public static final String LABEL_LAST_MODIFY = "last_modify";

    //for sales table
    public static final String SALES_SALES_ID = "sales_id";
    public static final String SALES_SALES_TITLE = "sales_title";
    public static final String SALES_SALES_URL = "sales_url";
    public static final String SALES_ICON_NAME = "icon_name";
    public static final String SALES_ICON_URL = "icon_url";
    /**
     * Same string as TYPE, but declared INTEGER in sales, while contents declares its type column
     * TEXT.
     */
    public static final String SALES_TYPE = "type";

    //for ref contents label table
    public static final String REF_CONTENTS_LABEL_DOWNLOAD_ID = "download_id";
    /**
     * Neither ref table has a key or unique constraint, so the same pair of ids can be stored more
     * than once.
     */
    public static final String REF_CONTENTS_LABEL_LABEL_ID = "label_id";

    //for ref contents sales table
    public static final String REF_CONTENTS_SALES_DOWNLOAD_ID = "download_id";
    public static final String REF_CONTENTS_SALES_SALES_ID = "sales_id";

    //for message table
    public static final String MESSAGE_MESSAGE_ID = "message_id";
    public static final String MESSAGE_TITLE = "title";
    public static final String MESSAGE_MESSAGE_TEXT = "message_text";
    public static final String MESSAGE_NAVIGATION_URL = "navigation_url";
    public static final String MESSAGE_NAVIGATION_TITLE = "navigation_title";
    public static final String MESSAGE_IMAGE1_URL = "image1_url";
    public static final String MESSAGE_IMAGE1_LINK = "image1_link";
    public static final String MESSAGE_IMAGE2_URL = "image2_url";
    public static final String MESSAGE_IMAGE2_LINK = "image2_link";
    public static final String MESSAGE_IMAGE3_URL = "image3_url";
    public static final String MESSAGE_IMAGE3_LINK = "image3_link";
    public static final String MESSAGE_IMAGE4_URL = "image4_url";
    public static final String MESSAGE_IMAGE4_LINK = "image4_link";
    public static final String MESSAGE_IMAGE5_URL = "image5_url";
    public static final String MESSAGE_IMAGE5_LINK = "image5_link";
    public static final String MESSAGE_NOTICE_DATE = "notice_date";
    public static final String MESSAGE_PRIORITY = "priority";
    public static final String MESSAGE_VIEW_DATE = "view_date";
    /**
     * Both created and updated are NOT NULL in the message table, so every insert there must set
     * both.
     */
    public static final String MESSAGE_CREATED = "created";
    public static final String MESSAGE_UPDATED = "updated";


    //for purchased table
    public static final String PURCHASED_ORDER_ID = "purchased_order_id";
    public static final String PURCHASED_PRODUCT_ID = "purchased_product_id";
    /**
     * Uses a prefixed name instead of download_id, so the purchased table cannot be queried with
     * the shared DOWNLOAD_ID constant.
     */
    public static final String PURCHASED_DOWNLOAD_ID = "purchased_download_id";
}
