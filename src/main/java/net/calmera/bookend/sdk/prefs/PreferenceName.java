/*
 * Holds the key strings under which Preferences stores each setting in the shared preferences
 * file; because values are persisted under these exact strings, changing a key's text leaves
 * values already saved under the old text unreachable.
 */
package net.calmera.bookend.sdk.prefs;

public class PreferenceName {
	public static final String LIBRARY_ID				= "library_id"; // センターID

	public static final String USER_ID					= "user_id";
	public static final String ACCESS_CODE				= "access_code";

	/**
	 * The value is read and written through getVersion_lastGetDate and setVersion_lastGetDate.
	 */
	public static final String VERSION_LAST_GET_DATE	= "version_LastGetDate";

	public static final String LAST_STARTUP_DATE	= "last_startup_date";

	public static final String PREF_LAST_SYNC_DATE_CUSTOM_STAMP = "last_sync_date_custom_stamp"; // 前回同期日時
	/**
	 * Used by getLastSyncDate and setLastSyncDate, whose names carry no book suffix.
	 */
	public static final String PREF_LAST_SYNC_DATE_BOOK			= "LastSyncDate_book"; // 前回同期日時

	public static final String PREF_LAST_SYNC_DATE_APP_MESSAGE = "last_sync_date_app_message";

	public static final String PREF_READING_LOG               = "reading_log";
	public static final String PREF_READING_LOG_CONFIRM       = "reading_log_confirm";

	/**
	 * Read and written through getInAppBillingRestored and setInAppBillingRestored, whatever its
	 * key text suggests.
	 */
	public static final String PREF_DB_INITIALIZED					= "db_initialized";		// InAppBilling復元を行った
	/**
	 * Holds one colon-joined string of names, built up by setDecryptedFileName.
	 */
	public static final String PREF_DECRYPTED_FILE_NAMES		= "decrypted_file_names";		// 復号済みファイル名
	public static final String PREF_VIEWING_FILE_NAME  = "viewing_filename"; // 閲覧中ファイル名

	public static final String PREF_MAIL_ADDRESS				= "mail_address"; // メルアド
	public static final String PREF_TEMP_MAIL_ADDRESS		= "temp_mail_address"; // 一時的に保持するメルアド
	public static final String PREF_CUSTOM_AUTH_ID				= "custom_auth_id";
	public static final String PREF_CUSTOM_AUTH_NAME		= "custom_auth_name";

	public static final String FORCE_UPDATE					    = "force_update";

	public static final String PREF_GCM_PUSH_TOKEN				= "gcm_push_token";		// GCMプッシュトークン
	
}
