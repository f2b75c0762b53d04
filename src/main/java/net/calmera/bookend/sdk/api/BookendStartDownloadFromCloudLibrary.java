/*
 * Downloads a cloud-library content file and its thumbnail to new local files and records their
 * paths in the contents table. On a first download to this device it also calls UpdateLicense and
 * lowers the local remaining shared-device count. exec validates the input, checks SDK
 * initialization and connectivity, and loads the record by download_id. It reports progress
 * through CallbackUtil at 1, 2 to 94, 94 to 97 and 97. download registers each HttpRequest with
 * DownloadManager only for the length of its transfer. HttpRequestCallbackImpl maps each file's
 * progress onto its share of the overall range. A completed flag decides whether the finally block
 * deletes the new files.
 */
package net.calmera.bookend.sdk.api;

import java.io.File;
import java.io.IOException;

import net.calmera.bookend.sdk.CancelException;
import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.DownloadFileInfo;
import net.calmera.bookend.sdk.api.param.StartDownloadFromCloudLibraryParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.HttpRequestCallback;
import net.calmera.bookend.sdk.http.HttpRequestSetting;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.ErrorInfo;
import net.calmera.bookend.sdk.server.api.UpdateLicense;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.CallbackUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

public class BookendStartDownloadFromCloudLibrary {
    /**
     * Returned when no shared-device slot remains: either the local count is already 0, or
     * UpdateLicense reports error status 7.
     */
    public static final int RETURN_CODE_NO_REMAINING_SHARED_DEVICE_NUM = 100;
    /**
     * Returned when download_id has no row in the contents table.
     */
    public static final int RETURN_CODE_CONTENT_NOT_EXIST = 101;

    /**
     * Only download_id is required here; callback_info may be null.
     */
    private static void checkParameter(StartDownloadFromCloudLibraryParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");

        if (param.download_id == null)
            throw new BookendException(2, "Parameter error: download_id is required");
    }

    /**
     * Fetches url into output_file. from and to are the overall progress points that this
     * transfer's progress is scaled between. The request is stored in DownloadManager under
     * dataType and key while it runs, and the finally block removes it on success, failure or
     * cancellation alike.
     */
    static void download(String key, DownloadManager.DataType dataType, String url, File output_file, HttpRequestSetting httpRequestSetting,
                                 CallbackInfo callbackInfo, int from, int to) throws IOException, CancelException, HttpErrorException {
        HttpRequest httpRequest;
        HttpRequestCallbackImpl httpRequestCallback;
        // Without callbackInfo a null callback is passed, so this transfer reports no progress.
        if (callbackInfo != null) {
            httpRequestCallback = new HttpRequestCallbackImpl(callbackInfo);
            httpRequestCallback.setProgressRange(from, to);
        } else {
            httpRequestCallback = null;
        }

        httpRequest = new HttpRequest();
        DownloadManager.getInstance().addData(dataType, key, httpRequest);

        try {
            httpRequest.sendGetRequest(url, httpRequestSetting);
            httpRequest.downloadToFile(output_file, 10 * 1024, httpRequestCallback, null);
        } finally {
            DownloadManager.getInstance().removeData(dataType, key);
        }
    }

    /**
     * Sets the remaining shared-device count to 0 and saves the record, so the check in exec
     * refuses later first-time downloads.
     */
    private static void updateSharedDviceNumIsZero(ContentsRecord recode) {
        AppSetting appSetting = AppSetting.getInstance();

        CountData share_device = recode.getSharedDevice();
        share_device.setRemainingCount(0);
        recode.setSharedDevice(share_device);
        ContentsTable.update(appSetting.app_context, recode);
    }

    /**
     * Calls UpdateLicense with sharedDevice set to true, then lowers the local shared-device count
     * by one and saves the record.
     */
    private static void updateLicense(ContentsRecord contentsRecord) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException, BookendException {
        AppSetting appSetting = AppSetting.getInstance();
        Preferences prefs = Preferences.getInstance(appSetting.app_context);

        UpdateLicense.Param param = new UpdateLicense.Param();
        param.libraryID = prefs.getLibraryID();
        param.accessCode = prefs.getAccessCode();
        param.downloadID = contentsRecord.getDownload_id();
        param.sharedDevice = true;

        try {
            UpdateLicense.exec(param, appSetting.environment, appSetting.network_setting);
        } catch (ApiErrorException e) {
            // Only API status 16001 is inspected further; the first error_info entry decides the
            // outcome. Status 3 is logged and ignored, so the local count is still decremented.
            // Status 7 zeroes the local count and fails with status 100. Any other status is
            // rethrown.
            if (e.getStatus() != 16001)
                throw e;
            ErrorInfo errorInfo = (ErrorInfo) e.getError_info().get(0);
            switch (errorInfo.status) {
                case 3:
                    Logput.e("ignored UpdateLicense error", e);
                    break;
                case 7:
                    updateSharedDviceNumIsZero(contentsRecord);
                    throw new BookendException(RETURN_CODE_NO_REMAINING_SHARED_DEVICE_NUM, "UpdateLicense error: status = 7");
                default:
                    throw e;
            }
        }

        // Reached after a successful call or after an ignored status 3.
        contentsRecord.decrementSharedDevice(1);

        contentsRecord.setMain_view(0);

        ContentsTable.update(appSetting.app_context, contentsRecord);
    }

    /**
     * Saves the absolute paths and then reads the row back by download_id, so later steps work
     * with the stored record rather than the caller's copy.
     */
    private static ContentsRecord saveFilePath(ContentsRecord contentsRecord,
                                               File file_content, File file_thumbnail) {
        AppSetting appSetting = AppSetting.getInstance();
        contentsRecord.setFile_path(file_content.getAbsolutePath());
        contentsRecord.setThumb_path(file_thumbnail.getAbsolutePath());
        ContentsTable.update(appSetting.app_context, contentsRecord);
        return ContentsTable.selectByDownloadID(appSetting.app_context, contentsRecord.getDownload_id());
    }

    public static void exec(StartDownloadFromCloudLibraryParam param) throws BookendException {
        AppSetting appSetting = AppSetting.getInstance();
        ContentsRecord contentsRecord;
        boolean isFileExist;
        File file_content = null;
        File file_thumbnail = null;
        // Set only after the finish callback succeeds; the finally block uses it to decide whether
        // to delete the new files.
        boolean completed = false;

        try {
            // Runs before checkParameter, which is why it guards against a null param.
            CallbackUtil.callPreExec(param == null ? null : param.callback_info, "init");
            checkParameter(param);
            ApiCommon.checkInitSDK();
            ApiCommon.checkOnline();

            contentsRecord = ContentsTable.selectByDownloadID(
                    appSetting.app_context, param.download_id);
            if (contentsRecord == null)
                throw new BookendException(RETURN_CODE_CONTENT_NOT_EXIST, "Specified 'download_id' is not exist in the Cloud Library.");

            // If the content file is already on the device, the existing copy is removed from the
            // bookshelf first. In that case the license step below is skipped, since this device
            // already counts toward the shared-device limit.
            isFileExist = FileUtil.isExist(contentsRecord.getFile_path());
            if (isFileExist) {
                ApiCommon.deleteContentFromBookshelf(param.download_id, false);
            }

            // Only first-time downloads need a free slot. For example, a remaining count of 0 with
            // the file present still re-downloads, while a count of 0 with no file fails with
            // status 100.
            if (!isFileExist && contentsRecord.getSharedDevice().getRemainingCount() == 0) {
                throw new BookendException(RETURN_CODE_NO_REMAINING_SHARED_DEVICE_NUM,
                        appSetting.app_context.getString(R.string.be_shared_device_error));
            }

            HttpRequestSetting httpRequestSetting = BookendServerRequest.createHttpRequestSetting(appSetting.network_setting);

            CallbackUtil.callExecuting(param.callback_info, 1, "get s3 info");

            ApiCommon.getS3Info();

            int type = contentsRecord.getTypeByInt();
            String url;

            CallbackUtil.callExecuting(param.callback_info, 2, "download content");

            url = ApiCommon.getContentDownloadURL(contentsRecord);
            file_content = BookendUtil.createNewContentFile(appSetting.app_context, type);
            // The content download takes progress from 2 to 94, the largest part of the overall
            // range.
            download(param.download_id, DownloadManager.DataType.CONTENT_FILE, url, file_content
                    , httpRequestSetting, param.callback_info, 2, 94);

            CallbackUtil.callExecuting(param.callback_info, 94, "download thumbnail");

            url = ApiCommon.getThumbnailDownloadURL(contentsRecord);
            file_thumbnail = BookendUtil.createNewThumbnailFile(appSetting.app_context, type);
            // The thumbnail download uses the same download_id key with a different data type and
            // covers progress 94 to 97.
            download(param.download_id, DownloadManager.DataType.THUMBNAIL_FILE, url, file_thumbnail
                    , httpRequestSetting, param.callback_info, 94, 97);

            contentsRecord = saveFilePath(contentsRecord, file_content, file_thumbnail);

            // Re-downloads skip UpdateLicense, so the shared-device count is only used up once per
            // device.
            if (isFileExist == false) {
                CallbackUtil.callExecuting(param.callback_info, 97, "update license");
                updateLicense(contentsRecord);
            }

            ApiCommon.processContentAfterDownload(param.download_id);

            CallbackUtil.callFinishOK(param.callback_info, "completed");
            completed = true;

        } catch (CancelException e) {
            // A cancellation is reported to the callback as canceled and surfaces as status 5 with
            // an empty message.
            CallbackUtil.callFinishCancel(param.callback_info, "canceled");
            throw new BookendException(5, "", e);
        } catch (BookendException e) {
            // param may be null here when checkParameter was the step that failed.
            CallbackUtil.callFinishError(param == null ? null : param.callback_info, e.getMessage());
            throw e;
        } catch (Exception e) {
            CallbackUtil.callFinishError(param.callback_info, e.getMessage());
            // Any other failure is reported to the callback and then wrapped as status 1, keeping
            // the cause.
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        } finally {
            // Downloaded files are discarded only when the process failed
            if (!completed) {
                // On any failure the newly created files are deleted, including files that
                // finished downloading before a later step failed.
                if (file_content != null)
                    file_content.delete();
                if (file_thumbnail != null)
                    file_thumbnail.delete();
            }
        }
    }

    /**
     * Converts one transfer's progress into overall progress within the range set by
     * setProgressRange; both bounds default to 0 until that is called.
     */
    static class HttpRequestCallbackImpl implements HttpRequestCallback {
        private CallbackInfo callbackInfo;
        private int minProgress = 0;
        private int maxProgress = 0;

        HttpRequestCallbackImpl(CallbackInfo callbackInfo) {
            this.callbackInfo = callbackInfo;
        }

        public void setProgressRange(int minProgress, int maxProgress) {
            this.minProgress = minProgress;
            this.maxProgress = maxProgress;
        }

        @Override
        public void onProcess(int current, DownloadFileInfo info, String message, Object obj) {
            // Scales current, read as a percentage, into the range. For example, with range 2 to
            // 94 and current 50: (94 - 2) / 100 * 50 + 2 = 48. With range 94 to 97 and current 100
            // the result is 97.
            int progress = (int) ((maxProgress - minProgress) / 100.0f * current + minProgress);
            CallbackUtil.callExecuting(callbackInfo, progress, "downloading", info);
        }
    }
}
