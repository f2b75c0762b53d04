/*
 * Wraps one private SharedPreferences file named settings behind typed getters and setters keyed
 * by PreferenceName constants. Each setter goes through a private commit overload that opens an
 * editor, puts one value and commits it. Getters return null for absent strings and false for
 * absent booleans. Decrypted file names are kept as one colon-separated string that
 * setDecryptedFileName appends to and getDecryptedFileNames splits.
 */
package net.calmera.bookend.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import net.calmera.bookendlib.Logput;

public class Preferences {
	public static final String SETTINGS_FILE_NAME	= "settings";
	/**
	 * Static, and set by the private constructor, which only getInstance calls.
	 */
	private static SharedPreferences pref = null;
	
	private static Preferences instance = null;
	
	private Preferences(Context context) {
		pref = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the first Context passed opens the file; later calls return the stored instance and
	 * ignore their argument.
	 */
	public static Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context);
		}
		return instance;
	}
	
	/**
	 * Builds the path of the XML file Android keeps for this preferences name, in a shared_prefs
	 * directory beside the app's files directory; it only computes the path and neither opens nor
	 * checks the file.
	 */
	public static File getPreferenceFile(Context cntx)
	{
		File data = cntx.getFilesDir();
		final File parent = new File(data.getParentFile(), "shared_prefs");
		return new File(parent, SETTINGS_FILE_NAME + ".xml");
	}

	/**
	 * Removes every key in the file, not only those named in PreferenceName.
	 */
	public void clearAll() {
		clear();
	}
	
	public String getLibraryID() {
		return pref.getString(PreferenceName.LIBRARY_ID, null);
	}
	
	public void setLibraryID(String library_id) {
		commit(PreferenceName.LIBRARY_ID, library_id);
	}

	public String getUserID() {
		return pref.getString(PreferenceName.USER_ID, null);
	}
	
	public void setUserID(String user_id) {
		commit(PreferenceName.USER_ID, user_id);
	}
	
	public String getAccessCode() {
		return pref.getString(PreferenceName.ACCESS_CODE, null);
	}
	
	public void setAccessCode(String access_code) {
		commit(PreferenceName.ACCESS_CODE, access_code);
	}
	
	public String getLastStartUpDate() {
		return pref.getString(PreferenceName.LAST_STARTUP_DATE, null);
	}
	
	public void setLastStartUpDate(String date) {
		commit(PreferenceName.LAST_STARTUP_DATE, date);
	}

	public String getLastSyncDate() {
		// Reads the book sync key, not the custom-stamp or app-message sync keys.
		return pref.getString(PreferenceName.PREF_LAST_SYNC_DATE_BOOK, null);
	}

	public void setLastSyncDate(String date) {
		commit(PreferenceName.PREF_LAST_SYNC_DATE_BOOK, date);
	}

	public String getLastSyncDateCustomStamp() {
		return pref.getString(PreferenceName.PREF_LAST_SYNC_DATE_CUSTOM_STAMP, null);
	}

	public void setLastSyncDateCustomStamp(String date) {
		commit(PreferenceName.PREF_LAST_SYNC_DATE_CUSTOM_STAMP, date);
	}

	public void setViewingFileName(String fileName) {
		commit(PreferenceName.PREF_VIEWING_FILE_NAME, fileName);
	}

	public String getViewingFileName() {
		return pref.getString(PreferenceName.PREF_VIEWING_FILE_NAME, null);
	}
	
	public void setReadingLog(boolean readingLog) {
		Logput.d("setReadingLog("+ readingLog +")");
		commit(PreferenceName.PREF_READING_LOG, readingLog);
	}
	
	public boolean getReadingLog() {
		boolean readingLog = pref.getBoolean(PreferenceName.PREF_READING_LOG, false);
		Logput.d("getReadingLog() = "+ readingLog);
		return readingLog;
	}
		
	public void setInAppBillingRestored(boolean complete) {
		commit(PreferenceName.PREF_DB_INITIALIZED, complete);
	}
	
	/**
	 * False until setInAppBillingRestored(true) has been committed, and false again after
	 * clearAll.
	 */
	public boolean getInAppBillingRestored() {
		return pref.getBoolean(PreferenceName.PREF_DB_INITIALIZED, false);
	}

	public String getMailAddress() {
		return pref.getString(PreferenceName.PREF_MAIL_ADDRESS, null);
	}

	public void setMailAddress(String address) {
		commit(PreferenceName.PREF_MAIL_ADDRESS, address);
	}

	public String getTempMailAddress() {
		return pref.getString(PreferenceName.PREF_TEMP_MAIL_ADDRESS, null);
	}

	public void setTempMailAddress(String address) {
		commit(PreferenceName.PREF_TEMP_MAIL_ADDRESS, address);
	}

	public void setCustomAuthId(String customAuthId) {
		commit(PreferenceName.PREF_CUSTOM_AUTH_ID, customAuthId);
	}

	public String getCustomAuthId() {
		return pref.getString(PreferenceName.PREF_CUSTOM_AUTH_ID, null);
	}

	public void setCustomAuthIdDispName(String customAuthIdDispName) {
		commit(PreferenceName.PREF_CUSTOM_AUTH_NAME, customAuthIdDispName);
	}

	public String getCustomAuthIdDispName() {
		return pref.getString(PreferenceName.PREF_CUSTOM_AUTH_NAME, null);
	}

	public String getVersion_lastGetDate() {
		return pref.getString(PreferenceName.VERSION_LAST_GET_DATE, null);
	}
	public void setVersion_lastGetDate(String date) {
		commit(PreferenceName.VERSION_LAST_GET_DATE, date);
	}

	public boolean getForceUpdate() {
		return pref.getBoolean(PreferenceName.FORCE_UPDATE, false);
	}
	public void setForceUpdate(boolean update) {
		commit(PreferenceName.FORCE_UPDATE, update);
	}

	public void setReadingLogConfirmed(boolean confirmed) {
		commit(PreferenceName.PREF_READING_LOG_CONFIRM, confirmed);
	}
	public boolean getReadingLogConfirmed() {
		return pref.getBoolean(PreferenceName.PREF_READING_LOG_CONFIRM, false);
	}

	public String getGcmPushToken() {
		return pref.getString(PreferenceName.PREF_GCM_PUSH_TOKEN, null);
	}
	public void setGcmPushToken(String token) {
		commit(PreferenceName.PREF_GCM_PUSH_TOKEN, token);
	}

	public String getLastSyncDateAppMessage() {
		return pref.getString(PreferenceName.PREF_LAST_SYNC_DATE_APP_MESSAGE, null);
	}
	
	public void setLastSyncDateAppMessage(String date) {
		commit(PreferenceName.PREF_LAST_SYNC_DATE_APP_MESSAGE, date);
	}

	/**
	 * Returns null, not an empty array, when no names are stored, including after
	 * clearDecryptedFileNames, since putting a null string removes the key. Example: a stored
	 * "a.pdf:b.pdf" splits into {"a.pdf", "b.pdf"}.
	 */
	public String[] getDecryptedFileNames() {
		String names = pref.getString(PreferenceName.PREF_DECRYPTED_FILE_NAMES, null);
		if (names != null) {
			// ":"区切りなので、":"で分割
			return names.split(":");
		}
		return null;
	}
	
	public void clearDecryptedFileNames() {
		commit(PreferenceName.PREF_DECRYPTED_FILE_NAMES, null);
	}

	/**
	 * Appends one name to the stored list, adding a colon only when the list is already non-empty,
	 * so the first name gets no leading separator. Example: stored "a" plus "b" commits "a:b";
	 * with nothing stored, "b" commits "b". Adding the same name twice stores it twice.
	 */
	public void setDecryptedFileName(String name) {
		String names = pref.getString(PreferenceName.PREF_DECRYPTED_FILE_NAMES, "");
		StringBuilder build = new StringBuilder(names);
		if (build.length() > 0) {
			build.append(":");
		}
		build.append(name);
		commit(PreferenceName.PREF_DECRYPTED_FILE_NAMES, build.toString());
	}
	
	private void clear() {
		SharedPreferences.Editor ed = pref.edit();
		ed.clear();
		ed.commit();
	}

	/**
	 * Each setter commits on its own and synchronously, so the value is written when the setter
	 * returns; the boolean that commit returns is not looked at.
	 */
	private void commit(String key, String str) {
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(key, str);
		ed.commit();
	}

	private void commit(String key, boolean flag) {
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(key, flag);
		ed.commit();
	}

	@SuppressWarnings("unused")
	private void commit(String key, long id) {
		SharedPreferences.Editor ed = pref.edit();
		ed.putLong(key, id);
		ed.commit();
	}
}
