/*
 * Static helpers that connect the SDK's public calls to three stores: the local contents database,
 * the preferences holding library ID, user ID and access code, and the server API wrappers. Most
 * methods follow the same steps. They read a contents record by download ID, call a server API
 * with the library ID and access code from preferences, and then write the response's non-null
 * fields back into the record. Calls that change usage (last access, browse count, bookshelf
 * removal) update the local record first. When offline or when the request fails, they keep the
 * change in an update table instead. Every method relies on the AppSetting singleton, and most
 * server calls read the library ID and access code that activateApp stores.
 */
package net.calmera.bookend.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import net.calmera.bookend.sdk.ContentCategory;
import net.calmera.bookend.sdk.ContentType;
import net.calmera.bookend.sdk.InvalidContentTypeException;
import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.CountInfo;
import net.calmera.bookend.sdk.api.data.LabelInfo;
import net.calmera.bookend.sdk.api.data.LicenseInfo;
import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.api.data.SalesInfo;
import net.calmera.bookend.sdk.db.ContentsDB;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.db.table.LabelRecord;
import net.calmera.bookend.sdk.db.table.SalesRecord;
import net.calmera.bookend.sdk.db.table.UpdateContentsRecord;
import net.calmera.bookend.sdk.db.table.UpdateContentsTable;
import net.calmera.bookend.sdk.db.table.UpdateLicenseRecord;
import net.calmera.bookend.sdk.db.table.UpdateLicenseTable;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.Activate2;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.ChangeUserId;
import net.calmera.bookend.sdk.server.api.CheckActivation;
import net.calmera.bookend.sdk.server.api.GetAwsInfo;
import net.calmera.bookend.sdk.server.api.GetContentsInfo;
import net.calmera.bookend.sdk.server.api.GetLicense;
import net.calmera.bookend.sdk.server.api.GetVersion;
import net.calmera.bookend.sdk.server.api.UpdateContents;
import net.calmera.bookend.sdk.server.api.UpdateLicense;
import net.calmera.bookend.sdk.util.AnnotUtil;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.NetworkUtil;
import net.calmera.bookend.sdk.util.ReadingLogUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookend.sdk.util.ZipUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no state of its own; every method is static and reads shared settings from the AppSetting
 * singleton.
 */
public class ApiCommon {

    /**
     * Throws status 3 when AppSetting's init flag is unset, before anything else touches the app
     * context or server settings.
     */
    public static void checkInitSDK() throws BookendException {
        if( ! AppSetting.getInstance().init ) {
            throw new BookendException(3,
                    "SDK has not been initialized. You have to call BEInitApp() first.");
        }
    }


    /**
     * Reads the application context from AppSetting, so it assumes the SDK is initialized; throws
     * status 4 when no network connection is reported.
     */
    public static void checkOnline() throws BookendException {
        Context context = AppSetting.getInstance().app_context;
        if( ! NetworkUtil.isConnected(context) ) {
            throw new BookendException(4,
                    "This function requires an Internet connection.");
        }
    }


    /**
     * Registers a newly generated library ID with the server under the configured owner ID.
     * Preferences are written only after Activate2.exec returns, so a failed request leaves the
     * stored library ID, user ID and access code unchanged. On success the new library ID is saved
     * together with the user ID and access code from the response.
     */
    public static void activateApp(Context context, int environment, NetworkSetting network_setting)
            throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException {
        String library_id = BookendUtil.generateNewLibraryID();
        Activate2.Param param = new Activate2.Param();
        param.libraryID = library_id;
        param.ownerID = AppSetting.getInstance().owner_id;
        Activate2.Response resp = Activate2.exec(param, environment, network_setting);
        Preferences.getInstance(context).setLibraryID(library_id);
        Preferences.getInstance(context).setUserID(resp.userID);
        Preferences.getInstance(context).setAccessCode(resp.accessCode);
    }


    /**
     * Check if the application is valid
     */
    public static void checkActivateApp(Context context, int environment, NetworkSetting network_setting)
            throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException, BookendException {
        AppSetting appSetting = AppSetting.getInstance();

        CheckActivation.Param param = new CheckActivation.Param();
        param.libraryID = Preferences.getInstance(context).getLibraryID();
        param.userID = Preferences.getInstance(context).getUserID();
        param.accessCode = Preferences.getInstance(context).getAccessCode();
        try {
            CheckActivation.Response resp = CheckActivation.exec(param, environment, network_setting);
            // The server answers with a new access code, which replaces the stored one; later
            // server calls read it from preferences.
            Preferences.getInstance(context).setAccessCode(resp.accessCode);
        } catch (ApiErrorException e) {
            final int error_status = e.getStatus();
            switch (error_status) {
                // Status 23011 calls resetAppData with RESET_BY_OTHER before reporting status 101.
                // That reset wipes the database and content directories and clears user ID and
                // access code (the library ID remains). The message names the app.
                case 23011:
                    // Initialize the application data
                    resetAppData(appSetting.app_context, ResetType.RESET_BY_OTHER);
                    // Display an error message.
                    throw new BookendException(101,
                            context.getString(R.string.be_check_activation_23011, appSetting.app_name), e);
                // Status 23012 only reports status 100; no stored data is touched.
                case 23012:
                    // Display an error message
                    throw new BookendException(100,
                            context.getString(R.string.be_check_activation_23012), e);
                // Any other API status is rethrown unchanged to the caller.
                default:
                    // other errors
                    throw e;
            }
        }
    }


    /**
     * Only the first entry of a ';'-separated list is used, e.g. "a.zip;m.dat" gives "a.zip". The
     * fallback URL is built from the contents ID plus the S3 host and bucket in AppSetting, which
     * getS3Info fills.
     */
    public static String getContentDownloadURL(ContentsRecord record) {
        AppSetting appSetting = AppSetting.getInstance();
        String contents_dl_url = record.getContents_dl_url();
        if( StringUtil.isEmpty(contents_dl_url)) {
            // Needed for backward compatibility
            contents_dl_url = BookendUtil.getS3URL(ContentCategory.CONTENT_FILE, record.getContents_id(),
                    appSetting.s3_host_name, appSetting.s3_bucket_name);
        } else {
            // Deals with multiple URLs of the split file by ";"
            //  * file1.zip;file2.zip;...;file3.zip (Multiple URLs)
            //  * file.mp4 (Single URL)
            contents_dl_url = contents_dl_url.split(";")[0];
        }
        return contents_dl_url;
    }


    /**
     * Unlike the content URL, a stored thumbnail URL is returned whole without splitting; only an
     * empty value falls back to the built URL.
     */
    public static String getThumbnailDownloadURL(ContentsRecord record) {
        AppSetting appSetting = AppSetting.getInstance();
        String thumb_dl_url = record.getThumb_dl_url();
        if( StringUtil.isEmpty(thumb_dl_url)) {
            // Needed for backward compatibility
            thumb_dl_url = BookendUtil.getS3URL(ContentCategory.THUMBNAIL_FILE, record.getContents_id(),
                    appSetting.s3_host_name, appSetting.s3_bucket_name);
        }
        return thumb_dl_url;
    }


    /**
     * An empty stored URL and a single-entry list both lead to the same built media-data URL from
     * the contents ID, so a record whose only URL is a plain file still gets a media location.
     */
    public static String getMediaDataDownloadURL(ContentsRecord record) {
        AppSetting appSetting = AppSetting.getInstance();
        String contents_dl_url = record.getContents_dl_url();
        if( StringUtil.isEmpty(contents_dl_url)) {
            // Needed for backward compatibility
            contents_dl_url = BookendUtil.getS3URL(ContentCategory.MEDIADATA_FILE, record.getContents_id(),
                    appSetting.s3_host_name, appSetting.s3_bucket_name);
        } else {
            // The media data URL is the second entry of the ";"-separated list;
            // with a single URL the S3 URL is used
            String[] url = contents_dl_url.split(";");
            // String.split drops trailing empty strings, so "a.zip;" also has length 1 and takes
            // the fallback branch.
            if (url.length > 1) {
                contents_dl_url = url[1];
            } else {
                contents_dl_url = BookendUtil.getS3URL(ContentCategory.MEDIADATA_FILE, record.getContents_id(),
                        appSetting.s3_host_name, appSetting.s3_bucket_name);
            }
        }
        return contents_dl_url;
    }


    /**
     * Returns false only when the current UTC time is earlier than the last start-up date saved in
     * preferences; with no saved date it returns true. For example, a saved date one day ahead of
     * now makes compareTo negative and the result false.
     */
    public static boolean checkClockOffline() throws Exception {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final String last_start_up_date = Preferences.getInstance(context).getLastStartUpDate();
        Logput.d("[Last StartUp Date]: " + last_start_up_date);
        if (last_start_up_date == null ) {
            return true;
        }
        final Calendar last_startup_date = DateUtil.stringToCalendar(last_start_up_date);
        final Calendar cal = DateUtil.getNowUTC();
        // The formatted device time is used only for the debug log.
        final String device_time = DateUtil.calendarToString(cal);
        Logput.d("[Device Time]: " + device_time);
        // Equal times count as valid, since compareTo returning 0 gives true.
        if ( cal.compareTo(last_startup_date) >= 0 ) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Fetches the current license for a download and merges it into the local record. Only fields
     * the response carries (non-null) overwrite local values; omitted ones keep what was stored.
     * The contents ID is sent only when non-empty, and viewer checking is turned off for this
     * request.
     */
    public static void updateToLatestLicense(String download_id, String contents_id) throws IOException, XmlPullParserException, HttpErrorException, ApiErrorException {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final Preferences pref_setting = Preferences.getInstance(context);

        GetLicense.Param param = new GetLicense.Param();
        param.libraryID = pref_setting.getLibraryID();
        param.accessCode = pref_setting.getAccessCode();
        param.downloadID = download_id;
        if (StringUtil.isNotEmpty(contents_id)) {
            param.contentsID = contents_id;
        }
        param.checkViewer = false;
        GetLicense.Response resp = GetLicense.exec(param, appSetting.environment, appSetting.network_setting);
        // The record is read after the server call and used without a null check, so the download
        // ID must already have a stored record.
        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);

        // The license key from the server is kept as the record's owner password, which
        // getContentInfoFromContentsRecord later exposes as the license key.
        if( resp.key != null ) dbRecord.setOwner_password(resp.key);
        if( resp.sharedDevice != null ) dbRecord.setSharedDevice(resp.sharedDevice);
        if( resp.browse != null ) dbRecord.setBrowse(resp.browse);
        if( resp.print != null ) dbRecord.setPrint(resp.print);
        if( resp.invalidPlatform != null ) dbRecord.setInvalid_platform(resp.invalidPlatform);
        if( resp.expiryDate != null ) dbRecord.setExpiry_date(resp.expiryDate);
        if( resp.deleteFlag != null ) dbRecord.setDeleteFlag(resp.deleteFlag);

        ContentsTable.update(context, dbRecord);
    }


    /**
     * Rebinds a downloaded record to another contents ID. The comparison ignores case, so IDs
     * differing only in case leave the record as is. On a real change the encryption key and owner
     * password are cleared, so neither stays attached to the new ID; updateToLatestLicense can
     * fetch a key again.
     */
    public static void changeContentsID(String download_id, String contents_id) {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;

        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);
        if( ! dbRecord.getContents_id().equalsIgnoreCase(contents_id) ) {
            dbRecord.setContents_id(contents_id);
            dbRecord.setEncryption_key(null);
            dbRecord.setOwner_password(null);
            ContentsTable.update(context, dbRecord);
        }
    }


    /**
     * Refreshes a record's metadata from the server using the contents ID already stored in it. As
     * with the license update, only non-null response fields are copied. Because the single update
     * call comes last, any exception before it leaves the database row unchanged.
     */
    public static void updateContentInfo(String download_id)
            throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException, InvalidContentTypeException {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final Preferences pref_setting = Preferences.getInstance(context);
        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);

        GetContentsInfo.Param param = new GetContentsInfo.Param();
        param.libraryID = pref_setting.getLibraryID();
        param.accessCode = pref_setting.getAccessCode();
        param.contentsID = dbRecord.getContents_id();
        GetContentsInfo.Response resp = GetContentsInfo.exec(param, appSetting.environment, appSetting.network_setting);

        if( resp.fileType != null ) dbRecord.setTypeByInt(resp.fileType);
        if( resp.title != null ) dbRecord.setTitle(resp.title);
        if( resp.author != null ) dbRecord.setAuthor(resp.author);
        if( resp.keywords != null ) dbRecord.setKeywords(resp.keywords);
        if( resp.distributorName != null ) dbRecord.setDistributor_name(resp.distributorName);
        if( resp.distributorURL != null ) dbRecord.setDistributor_url(resp.distributorURL);
        if( resp.fileSize != null ) dbRecord.setFileSize(resp.fileSize);
        if( resp.crc32 != null ) dbRecord.setCrc32(resp.crc32);
        if( resp.originalFileName != null ) dbRecord.setOriginal_file_name(resp.originalFileName);
        if( resp.pageCount != null ) dbRecord.setPage_count(resp.pageCount);
        // Storing the server's URLs here lets getContentDownloadURL and getMediaDataDownloadURL
        // use them instead of the built fallback.
        if( resp.contentsURL != null ) dbRecord.setContents_dl_url(resp.contentsURL);
        if( resp.thumbURL != null ) dbRecord.setThumb_dl_url(resp.thumbURL);
        if( resp.viewerType != null ) dbRecord.setViewerType(resp.viewerType);
        if( resp.annotation != null ) dbRecord.setAnnotation(resp.annotation);
        ContentsTable.update(context, dbRecord);
    }


    /**
     * Clears a stored encryption key and returns the record read again from the table, so the
     * caller sees the saved state; with no key stored nothing is written.
     */
    public static ContentsRecord deleteEncryptionKey(String download_id) {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;

        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);
        if (StringUtil.isNotEmpty(dbRecord.getEncryption_key())) {
            dbRecord.setEncryption_key(null);
            ContentsTable.update(context, dbRecord);
        }
        return ContentsTable.selectByDownloadID(context, download_id);
    }


    /**
     * Saves the current UTC time as the last access date, then tries to report it with
     * UpdateContents. The record is read again after the update so the server gets the values
     * exactly as stored, including last_modify.
     */
    public static void updateLastAccessDate(String download_id) {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final Preferences pref_setting = Preferences.getInstance(context);

        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);
        dbRecord.setLast_access_date(DateUtil.calendarToString(DateUtil.getNowUTC()));
        ContentsTable.update(context, dbRecord);
        // re-get latest record
        dbRecord = ContentsTable.selectByDownloadID(context, download_id);

        boolean server_request = false;
        // When offline or after any exception, the date is kept in the update-contents table with
        // insertOrUpdate; server errors never reach the caller.
        final boolean server_up = NetworkUtil.isConnected(context);
        if (server_up) {
            UpdateContents.Param param = new UpdateContents.Param();
            param.libraryID = pref_setting.getLibraryID();
            param.accessCode = pref_setting.getAccessCode();
            param.downloadID = dbRecord.getDownload_id();
            param.lastAccessDate = dbRecord.getLast_access_date();
            param.lastModify = dbRecord.getLast_modify();
            try {
                UpdateContents.exec(param, appSetting.environment, appSetting.network_setting);
                server_request = true;
            } catch (Exception e) {
                Logput.e("ignore error", e);
            }
        }
        if (!server_request) {
            // Keep last date access
            UpdateContentsRecord uprcd = UpdateContentsRecord.createUpdateLastAccessDate(download_id, dbRecord.getLast_access_date());
            UpdateContentsTable.insertOrUpdate(context, uprcd);
        }
    }


    /**
     * Counts one view against a limited browse count. It decrements the local record by 1 and
     * sends browse = -1 to the server. Unlimited counts return before any write or request.
     */
    public static void decrementNumberOfBrowse(String download_id) {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final Preferences pref_setting = Preferences.getInstance(context);

        // Current browse limit info
        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);
        if( dbRecord.getBrowse().isUnlimited() ) {
            // Unlimited browse count, return
            return;
        }

        // Number of browse reduced
        dbRecord.decrementBrowse(1);
        ContentsTable.update(context, dbRecord);

        // Server sync
        boolean server_request = false;
        final boolean server_up = NetworkUtil.isConnected(context);
        if (server_up) {
            UpdateLicense.Param param = new UpdateLicense.Param();
            param.libraryID = pref_setting.getLibraryID();
            param.accessCode = pref_setting.getAccessCode();
            param.downloadID = dbRecord.getDownload_id();
            // The value is a change of -1, not an absolute count, which is why the stored pending
            // record below also carries -1.
            param.browse = -1;
            try {
                UpdateLicense.exec(param, appSetting.environment, appSetting.network_setting);
                server_request = true;
            } catch (Exception e) {
                Logput.e("ignore error", e);
            }
        }
        // When offline or after any failure, the pending decrement goes into the update-license
        // table instead; exceptions are logged and swallowed.
        if (!server_request) {
            UpdateLicenseRecord rcd = UpdateLicenseRecord.createUpdateNumberOfBrowse(download_id, -1);
            UpdateLicenseTable.insertOrUpdate(context, rcd);
        }
    }


    /**
     * Deletes the content file or directory, the thumbnail and the EPUB cache directory for the
     * record's contents ID. Returns true only when a content file path was set and existed;
     * thumbnail and cache never affect the result. Callers use this result to decide whether to
     * notify the server and raise the shared-device count.
     */
    private static boolean deleteContentFiles(ContentsRecord record) {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        boolean delete_file = false;

        if (StringUtil.isNotEmpty(record.getFile_path())) {
            final File file = new File(record.getFile_path());
            if (file.exists()) {
                FileUtil.deleteFileAndDirectory(file);
                delete_file = true;
            }
        }
        if (StringUtil.isNotEmpty(record.getThumb_path())) {
            final File file = new File(record.getThumb_path());
            if (file.exists()) {
                FileUtil.deleteFileAndDirectory(file);
            }
        }
        // delete epub cache
        final File cacheDir = BookendUtil.getEPUBSCacheDirPath(context, record.getContents_id());
        if (cacheDir.exists()) {
            FileUtil.deleteFileAndDirectory(cacheDir);
        }
        return delete_file;
    }


    /**
     * Removes downloaded files while keeping the record. Only when a content file really existed
     * and deleteInsideFile is true does it tell the server (sharedDevice = false) and add one to
     * the local shared-device count. Otherwise only the local paths, key and main view are reset.
     */
    public static void deleteContentFromBookshelf(String download_id, boolean deleteInsideFile)
            throws BookendException, XmlPullParserException, ApiErrorException, HttpErrorException {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final Preferences pref_setting = Preferences.getInstance(context);

        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);
        boolean deleted = deleteContentFiles(dbRecord);
        if (deleted && deleteInsideFile) {
            // Server sync
            boolean server_request = false;
            final boolean server_up = NetworkUtil.isConnected(context);
            if (server_up) {
                UpdateLicense.Param param = new UpdateLicense.Param();
                param.libraryID = pref_setting.getLibraryID();
                param.accessCode = pref_setting.getAccessCode();
                param.downloadID = dbRecord.getDownload_id();
                param.sharedDevice = false;
                try {
                    UpdateLicense.exec(param, appSetting.environment, appSetting.network_setting);
                    server_request = true;
                } catch (ApiErrorException e) {
                    final int status = e.getStatus();
                    // Status 16001 is logged and treated as a completed request, so nothing is
                    // stored as pending. Any other status propagates and skips the local record
                    // update below.
                    if (status != 16001) {
                        throw e;
                    }
                    Logput.e("ignored UpdateLicense error", e);
                    server_request = true;
                } catch (IOException e) {
                    Logput.e("UpdateLicense", e);
                    server_request = false;
                }
            }
            if (!server_request) {
                final UpdateLicenseRecord rcd = UpdateLicenseRecord.createDeleteContentFromBookshelf(dbRecord.getDownload_id());
                UpdateLicenseTable.insertOrUpdate(context, rcd);
            }
        }
        // These fields are reset whether or not files existed, so the record never points at
        // deleted paths.
        dbRecord.setFile_path(null);
        dbRecord.setThumb_path(null);
        dbRecord.setEncryption_key(null);
        dbRecord.setMain_view(1);
        if (deleted && deleteInsideFile) {
            // Done only in the same case as the server notice above, so the local shared-device
            // count changes together with what was sent or stored as pending.
            dbRecord.incrementSharedDevice(1);
        }
        ContentsTable.update(context, dbRecord);
    }


    public static void deleteContentFromCloudLibrary(String download_id) {
        // Always notifies the server as well.
        deleteContentFromCloudLibrary(download_id, true);
    }


    /**
     * Deletes local files and the database row; a download ID with no record does nothing. With
     * update_server, it sends a delete flag and the current UTC time as last_modify, using the
     * in-memory record read before the row was removed. Failures are logged and no pending entry
     * is stored.
     */
    public static void deleteContentFromCloudLibrary(String download_id, boolean update_server) {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final Preferences pref_setting = Preferences.getInstance(context);

        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);
        if( dbRecord == null ) {
            return;
        }

        // Delete local files and record
        deleteContentFiles(dbRecord);
        ContentsTable.deleteByDownloadID(context, download_id);
        if (update_server) {
            UpdateContents.Param param = new UpdateContents.Param();
            param.libraryID = pref_setting.getLibraryID();
            param.accessCode = pref_setting.getAccessCode();
            param.downloadID = dbRecord.getDownload_id();
            param.lastModify = DateUtil.calendarToString(DateUtil.getNowUTC());
            param.delete = true;
            try {
                UpdateContents.exec(param, appSetting.environment, appSetting.network_setting);
            } catch (Exception e) {
                Logput.e("ignore error", e);
            }
        }
    }


    /**
     * Moves the library to another user ID on the server. An identical ID returns early without a
     * request, and the stored user ID must be non-null because compareTo is called on it. After
     * success the new user ID and the returned access code replace the stored ones, and the
     * app-message sync date is cleared.
     */
    public static void changeUserID(String new_userID)
            throws IOException, ApiErrorException, XmlPullParserException, HttpErrorException {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final Preferences pref = Preferences.getInstance(context);

        if( pref.getUserID().compareTo(new_userID) == 0 ) {
            // Same user ID
            return;
        }

        ChangeUserId.Param param = new ChangeUserId.Param();
        param.libraryID = pref.getLibraryID();
        param.orgUserID = pref.getUserID();
        param.newUserID = new_userID;
        ChangeUserId.Response resp = ChangeUserId.exec(param, appSetting.environment, appSetting.network_setting);

        pref.setUserID(new_userID);
        pref.setAccessCode(resp.accessCode);
        pref.setLastSyncDateAppMessage(null);
    }


    /**
     * True only when both host and bucket are non-empty; the fallback download URLs are built from
     * both.
     */
    public static boolean hasS3Info() {
        final AppSetting appSetting = AppSetting.getInstance();
        return StringUtil.isNotEmpty(appSetting.s3_host_name) && StringUtil.isNotEmpty(appSetting.s3_bucket_name );
    }


    /**
     * Fills the S3 host and bucket in the AppSetting singleton once; while both are set, later
     * calls return without a request.
     */
    public static void getS3Info() throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
        final AppSetting appSetting = AppSetting.getInstance();

        // S3 access information is already available
        if( hasS3Info() ) {
            return;
        }

        GetAwsInfo.Param param = new GetAwsInfo.Param();
        param.hmac = false;
        GetAwsInfo.Response resp = GetAwsInfo.exec(param, appSetting.environment, appSetting.network_setting);
        appSetting.s3_host_name = resp.s3Host;
        appSetting.s3_bucket_name = resp.bucketName;
    }


    /**
     * Copies a stored record into the public ContentInfo, with a nested LicenseInfo whose view,
     * print and shared counts each take max and remaining from the record's counters. Both objects
     * get version 1, and file decryption is reported as not allowed with no embed data.
     */
    public static ContentInfo getContentInfoFromContentsRecord(ContentsRecord record) {
        ContentInfo info = new ContentInfo();
        info.version = 1;
        info.download_id = record.getDownload_id();
        info.contents_id = record.getContents_id();
        info.file_type = record.getTypeByInt();
        info.file_size = record.getFileSizeByInt();
        info.file_path = record.getFile_path();
        info.thumb_path = record.getThumb_path();
        info.title = record.getTitle();
        info.author = record.getAuthor();
        info.keywords = record.getKeywords();
        info.distributor_name = record.getDistributor_name();
        info.distributor_url = record.getDistributor_url();
        info.download_date = record.getDownload_date();
        info.last_access_date = record.getLast_access_date();

        info.viewrType = record.getViewerTypeByInt();
        info.annotation = record.getAnnotation();

        info.license = new LicenseInfo();
        info.license.version = 1;
        info.license.expiry_date = record.getExpiry_date();
        info.license.num_of_view = new CountInfo(
                record.getBrowse().getMaxCount(),
                record.getBrowse().getRemainingCount());
        info.license.num_of_print = new CountInfo(
                record.getPrint().getMaxCount(),
                record.getPrint().getRemainingCount());
        info.license.invalid_platform = record.getInvalid_platform();
        info.license.num_of_shared = new CountInfo(
                record.getSharedDevice().getMaxCount(),
                record.getSharedDevice().getRemainingCount());
        // The license key comes from the record's owner password field.
        info.license.key = record.getOwner_password();
        info.license.dec_file_allow = false;
        info.license.dec_file_embed = null;
        return info;
    }


    /**
     * Reads the record by download ID and converts it; the record must exist, since the converter
     * reads it without a null check.
     */
    public static ContentInfo getContentInfo(String download_id) {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        final ContentsRecord record = ContentsTable.selectByDownloadID(context, download_id);
        return getContentInfoFromContentsRecord(record);
    }


    /**
     * Copies only the label ID and name.
     */
    public static LabelInfo getLabelInfoFromLabelRecord(LabelRecord labelRecord) {
        final LabelInfo info = new LabelInfo();
        info.id = labelRecord.getLabelID();
        info.name = labelRecord.getName();
        return info;
    }


    /**
     * Copies ID, title, type, sales URL and icon URL one to one.
     */
    public static SalesInfo getSalesInfoFromSalesRecord(SalesRecord salesRecord) {
        final SalesInfo info = new SalesInfo();
        info.id = salesRecord.getSalesID();
        info.title = salesRecord.getSalesTitle();
        info.type = salesRecord.getType();
        info.sales_url = salesRecord.getSalesUrl();
        info.icon_url = salesRecord.getIconUrl();
        return info;
    }


    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity, such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Selects how much of the preferences resetAppData clears.
     */
    public enum ResetType {
        RESET_BY_OTHER,
        RESET_BY_MYSELF,
        RESET_FOR_SWITCH,
    }


    /**
     * Resets the contents database and deletes the contents, thumbnails and cache directories for
     * every reset type. RESET_BY_OTHER and RESET_FOR_SWITCH also clear the account fields and both
     * sync dates. RESET_BY_MYSELF keeps the account and clears only the last sync date. The
     * library ID is never cleared here.
     */
    public static void resetAppData(Context context, ResetType resetType) {
        ContentsDB db = ContentsDB.getInstance(context);
        db.reset();
        Preferences pref_setting = Preferences.getInstance(context);

        switch( resetType ) {
            case RESET_BY_OTHER:
            case RESET_FOR_SWITCH:
                pref_setting.setAccessCode(null);
                pref_setting.setUserID(null);
                pref_setting.setMailAddress(null);
                pref_setting.setCustomAuthId(null);
                pref_setting.setCustomAuthIdDispName(null);
                pref_setting.setLastSyncDate(null);
                pref_setting.setLastSyncDateAppMessage(null);
                break;
            case RESET_BY_MYSELF:
                pref_setting.setLastSyncDate(null);
                break;
        }

        // Delete Content Directory
        FileUtil.deleteDirectory(BookendUtil.getAppDir(context, BookendUtil.DirType.CONTENTS));
        FileUtil.deleteDirectory(BookendUtil.getAppDir(context, BookendUtil.DirType.THUMBS));
        FileUtil.deleteDirectory(BookendUtil.getAppDir(context, BookendUtil.DirType.CACHE));
    }


    /**
     * Sends stored reading logs and then annotation data, both using the app context from
     * AppSetting.
     */
    public static void sendStoredAnnotAndReadingLog() throws IOException {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;

        ReadingLogUtil.sendReadingLog(context);
        // try executing annotation data transmission to the server
        AnnotUtil.sendAnnotationDataToServer();
    }
    /**
     * Maps a content's file type to a viewer type. The three PDF types go to getViewerTypeForPDF,
     * both EPUB groups go to getViewerTypeForEPUB, and any other type gives 0.
     */
    public static int getViewerType(ContentInfo contentInfo) {
        switch (contentInfo.file_type) {
            case ContentType.PDF_INT:
            case ContentType.KRPDF_INT:
            case ContentType.KRPDFX_INT:
                // For PDF
                return getViewerTypeForPDF(contentInfo);
            case ContentType.EPUB_INT:
            case ContentType.KREPUB_INT:
                // For EPUB(Divided File)
                return getViewerTypeForEPUB(contentInfo);
            case ContentType.EPUBS_INT:
            case ContentType.KREPUBS_INT:
                // For EPUB
                return getViewerTypeForEPUB(contentInfo);
            default:
                break;
        }
        return 0;
    }

    public static int getViewerTypeForPDF(ContentInfo contentInfo) {
        final AppSetting appSetting = AppSetting.getInstance();
        // On Android R (API 30) and later the result is always 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return 1;
        }
        // Before R, the app-wide setting decides first: 2 gives 1, 1 or any unknown value gives 0,
        // and only 0 defers to the content. For example, setting 0 with viewrType 0 returns
        // default_pdf_viewer, with viewrType 1 returns 1, and with any other value returns 0.
        switch( appSetting.pdf_viewer_type ) {
            case 0:
                // Decide by the content's viewer type
                break;
            case 2:
                return 1;
            case 1:
            default:
                return 0;
        }

        // Check if the viewrType(Viewer Type) is set
        switch( contentInfo.viewrType) {
            case 0:
                // Not set, use the default PDF viewer
                return appSetting.default_pdf_viewer;
            case 1:
                return 1;
            default:
                return 0;
        }
    }


    /**
     * Returns 0 for every EPUB content; no case in the switch changes the result.
     */
    public static int getViewerTypeForEPUB(ContentInfo contentInfo) {
        switch (contentInfo.viewrType) {
            case 0:
                break;
        }
        return 0;
    }

    /**
     * Asks the server for version information for this app and sends the library ID and the stored
     * push token along. The app name is a fixed base with custom_name appended when set, e.g.
     * custom_name "X" gives "BookEndLibraryAndroidX".
     */
    public static GetVersion.Response getVersion() throws HttpErrorException, ApiErrorException, IOException, XmlPullParserException {
        final AppSetting appSetting = AppSetting.getInstance();
        final Preferences pref = Preferences.getInstance(appSetting.app_context);
        String app_name = "BookEndLibraryAndroid";
        if( appSetting.custom_name != null){
            app_name += appSetting.custom_name;
        }
        String app_ver = Util.getAppVer(appSetting.app_context);
        pref.getGcmPushToken();
        return GetVersion.exec(app_name, app_ver, pref.getLibraryID(), pref.getGcmPushToken(), appSetting.environment, appSetting.network_setting);
    }

    /**
     * Only EPUB and KREPUB types change here; other types are left as downloaded. The zip is
     * extracted beside itself, e.g. /a/b.epub to /a/b.epub.unzip, then the record's path is
     * switched to that directory.
     */
    public static void processContentAfterDownload(String download_id) throws IOException {
        final AppSetting appSetting = AppSetting.getInstance();
        final Context context = appSetting.app_context;
        ContentsRecord dbRecord = ContentsTable.selectByDownloadID(context, download_id);

        final int file_type = dbRecord.getTypeByInt();
        switch( file_type ) {
            case ContentType.EPUB_INT:
            case ContentType.KREPUB_INT:
                // Divided EPUB is stored as a zip file, extract it
                String dst_path = dbRecord.getFile_path() + ".unzip";
                // If unzip throws, the record keeps the zip path, because the update comes after
                // it.
                ZipUtil.unzip(dbRecord.getFile_path(), dst_path);

                // delete original
                new File(dbRecord.getFile_path()).delete();
                dbRecord.setFile_path(dst_path);
                ContentsTable.update(context, dbRecord);
                break;
            default:
                break;
        }
    }


    /**
     * Determine if Open CloudLibrary contents match the authentication ID
     * @return true if the authentication ID matches
     */
    static boolean isMatchAuthIdForOpenCloudLibraryContent(final String authID) {
        AppSetting appSetting = AppSetting.getInstance();
        String cloud_auth_id = appSetting.getCloudLibraryAuthID();
        int auth_type = appSetting.getCloudLibraryAuthType();

        // Type 1 compares the stored ID with authID directly. Type 2 expects the owner ID, a
        // hyphen and authID, e.g. owner 12 and authID "abc" match a stored "12-ABC" since case is
        // ignored. Any other type throws IllegalArgumentException rather than returning false.
        switch (auth_type) {
        case 1: {
            int comp = cloud_auth_id.compareToIgnoreCase(authID);
            return comp == 0;
        }
        case 2: {
            int comp = cloud_auth_id.compareToIgnoreCase(String.format("%d-%s", appSetting.owner_id, authID));
            return comp == 0;
        }
        default:
            break;
        }

        // unknown type
        throw new IllegalArgumentException("unknown auth type: " + auth_type);
    }


}
