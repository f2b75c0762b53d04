/*
 * Synchronises the local bookshelf database with a cloud library. It pushes locally queued changes
 * up, pulls server changes down, and runs as one blocking call to exec. exec checks the parameter,
 * SDK initialisation, connectivity and a minimum interval since the last sync. It then sends
 * queued content updates, license updates and annotations/reading logs. After that it pages
 * through GetContents, merging new and changed contents, licenses and sales into ContentsTable and
 * its link tables, and fetches labels and sales. The server's sync date, stored in Preferences, is
 * read by every fetch and replaced only at the very end, so any failure leaves it unchanged and
 * the next sync re-fetches the same range. Progress goes to the caller's callback at fixed points,
 * with the 20–90 band spread over the individual content items.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.SyncDataInfo;
import net.calmera.bookend.sdk.api.param.DownloadThumbnailParam;
import net.calmera.bookend.sdk.api.param.SyncWithCloudLibraryParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.db.table.LabelRecord;
import net.calmera.bookend.sdk.db.table.LabelTable;
import net.calmera.bookend.sdk.db.table.NaviSalesRecord;
import net.calmera.bookend.sdk.db.table.NaviSalesTable;
import net.calmera.bookend.sdk.db.table.RefContentsLabelRecord;
import net.calmera.bookend.sdk.db.table.RefContentsLabelTable;
import net.calmera.bookend.sdk.db.table.RefContentsSalesRecord;
import net.calmera.bookend.sdk.db.table.RefContentsSalesTable;
import net.calmera.bookend.sdk.db.table.SalesRecord;
import net.calmera.bookend.sdk.db.table.SalesTable;
import net.calmera.bookend.sdk.db.table.UpdateContentsRecord;
import net.calmera.bookend.sdk.db.table.UpdateContentsTable;
import net.calmera.bookend.sdk.db.table.UpdateLicenseRecord;
import net.calmera.bookend.sdk.db.table.UpdateLicenseTable;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.GetContents;
import net.calmera.bookend.sdk.server.api.GetLabel;
import net.calmera.bookend.sdk.server.api.GetSales;
import net.calmera.bookend.sdk.server.api.UpdateContents;
import net.calmera.bookend.sdk.server.api.UpdateLicense;
import net.calmera.bookend.sdk.server.api.data.Sales;
import net.calmera.bookend.sdk.util.CallbackUtil;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

/**
 * All members are static; between runs the only state kept is the page size field here, the last
 * sync date in Preferences, and the local tables themselves.
 */
public class BookendSyncWithCloudLibraryImpl {
    /**
     * Page size sent as dataMax on every GetContents request; it is static, so setDataMax changes
     * it for all later syncs in the process.
     */
    private static int DATA_MAX = 50;
    /**
     * Return code given to the caller when the server answers GetContents with status 11041; exec
     * maps that status to this code with a localised message.
     */
    public static int RETURN_CODE_UPDATING_CLOUD_LIBRARY = 104;

    public static void setDataMax(int _dataMax) {
        DATA_MAX = _dataMax;
    }

    /**
     * Only a null param is rejected, with code 2; the fields inside param are not checked here.
     */
    private static void checkParameter(SyncWithCloudLibraryParam param) throws BookendException {
        if (param == null) {
            throw new BookendException(2, "Parameter error: param is required.");
        }
    }

    /**
     * Routes a "new" server entry by whether its download ID already exists locally, so a repeated
     * "new" entry updates the row instead of inserting a duplicate.
     */
    private static void processContentsNew(GetContents.ContentsNew newData, ArrayList<String> deleteList) throws BookendException, XmlPullParserException, ApiErrorException, HttpErrorException {
        ContentsRecord existData = ContentsTable.selectByDownloadID(AppSetting.getInstance().app_context, newData.downloadID);
        if (existData != null) {
            processContentsNew_Update(existData, newData, deleteList);
        } else {
            processContentsNew_New(newData);
        }
    }

    /**
     * A label ID of "0" (case-insensitive compare) means "no label": the old links are removed and
     * nothing is inserted. Because all links for the download ID are deleted first, a content ends
     * up with at most one label from this path.
     */
    private static void updateLabelIDRef(String downloadID, String labelID) {
        AppSetting setting = AppSetting.getInstance();

        //元の紐付けをすべて削除する
        RefContentsLabelTable.deleteByDownloadID(setting.app_context, downloadID);

        // Empty branch on purpose: "0" leaves the content unlabelled after the delete above.
        if (labelID.compareToIgnoreCase("0") == 0) {
        } else {
            RefContentsLabelRecord ref = new RefContentsLabelRecord(downloadID, labelID);
            RefContentsLabelTable.insertIfNotExist(setting.app_context, ref);
        }
    }

    /**
     * Replaces every sales link of a content with the given list. A list holding exactly the
     * single value "0" clears the links, and an empty list does the same because the loop adds
     * nothing. A list like ["0","7"] is not treated as a clear, so a "0" link would be inserted.
     */
    private static void updateSalesIDRef(String downloadID, ArrayList<String> salesIDList) {
        AppSetting setting = AppSetting.getInstance();

        //元の紐付けをすべて削除する
        RefContentsSalesTable.deleteByDownloadID(setting.app_context, downloadID);

        // Only a one-element list of "0" is the clear marker; any other list is inserted as given.
        if ((salesIDList.size() == 1) && (salesIDList.get(0).compareToIgnoreCase("0") == 0)) {
        } else {
            for (String salesID : salesIDList) {
                RefContentsSalesRecord ref = new RefContentsSalesRecord(downloadID, salesID);
                RefContentsSalesTable.insertIfNotExist(setting.app_context, ref);
            }
        }
    }

    /**
     * Navigation info is written only when both URL and message are non-empty. Otherwise any
     * stored navigation row for this content is left as it was, not removed.
     */
    private static void updateNavigateInfo(String downloadID, String naviURL, String naviMessage) {
        AppSetting setting = AppSetting.getInstance();
        if (StringUtil.isNotEmpty(naviURL) && StringUtil.isNotEmpty(naviMessage)) {
            NaviSalesRecord record = new NaviSalesRecord();
            record.setDownloadID(downloadID);
            record.setNaviURL(naviURL);
            record.setNaviMessage(naviMessage);
            NaviSalesTable.insertOrUpdate(setting.app_context, record);
        }
    }

    /**
     * Builds a full ContentsRecord for a download ID not yet in the database. Local-only fields
     * (file path, encryption key, thumbnail path, owner password) start null until the file,
     * thumbnail or license arrive. Label and sales links are written before the contents row is
     * inserted.
     */
    private static void processContentsNew_New(GetContents.ContentsNew newData) {
        AppSetting setting = AppSetting.getInstance();
        ContentsRecord record = new ContentsRecord();

        record.setContents_id(newData.contentsID);
        record.setDownload_id(newData.downloadID);
        record.setTitle(newData.title);
        record.setAuthor(newData.author);
        record.setKeywords(newData.keywords);
        record.setDistributor_name(newData.distributorName);
        record.setDistributor_url(newData.distributorURL);
        record.setFile_path(null);
        record.setEncryption_key(null);
        record.setContents_dl_url(newData.contentsURL);
        record.setThumb_path(null);
        record.setThumb_dl_url(newData.thumbURL);
        record.setDownload_date(newData.downloadDate);
        record.setLast_access_date(newData.lastAccessDate);
        // Placeholder expiry far in the future; processLicense replaces it when a license entry
        // with an expiry date arrives for this download ID.
        record.setExpiry_date("9999-12-31 23:59:59");
        record.setInvalid_platform(null);
        // fileSize is a boxed number from the server; when absent the record's file size is left
        // at its default instead of becoming the text "null".
        if (newData.fileSize != null) {
            record.setFileSize(String.valueOf(newData.fileSize));
        }
        record.setOriginal_file_name(newData.originalFileName);
        record.setPage_count(newData.pageCount);
        record.setLast_modify(newData.lastModify);

        if (newData.labelID != null) {
            updateLabelIDRef(newData.downloadID, newData.labelID);
        }

        if (newData.salesIDList != null) {
            updateSalesIDRef(newData.downloadID, newData.salesIDList);
        }
        record.setType(String.valueOf(newData.fileType));

        record.setOwner_password(null);
        record.setCrc32(newData.crc32);

        // New server contents are placed in the main view and marked not deleted.
        record.setMain_view(1);
        record.setDeleteFlag(false);
        record.setViewerType(newData.viewerType);
        if (newData.annotation != null) {
            record.setAnnotation(newData.annotation);
        }

        // レコードを挿入
        ContentsTable.insert(setting.app_context, record);

        // ナビ情報
        updateNavigateInfo(newData.downloadID, newData.navigateURL, newData.navigateMessage);
    }

    /**
     * Merges a "new" server entry into an existing row. Each field is copied only when the server
     * sent it (non-null), so absent fields keep their stored values. Delete flag, expiry and local
     * paths are not touched here.
     */
    private static void processContentsNew_Update(ContentsRecord record, GetContents.ContentsNew newData, ArrayList<String> deleteList) throws BookendException, XmlPullParserException, ApiErrorException, HttpErrorException {
        AppSetting setting = AppSetting.getInstance();
        //ContentsID の差し替えの場合、かつ、既に異なるIDのデータが登録されている場合、削除対象とする
        if (StringUtil.isNotEmpty(newData.contentsID)) {
            // Example: stored contents ID "A1", server sends "B2" → the download ID is queued for
            // removal. The row is still updated below, and the removal runs in getContents only
            // after every page has been processed.
            if (record.getContents_id().equalsIgnoreCase(newData.contentsID)) {
                //コンテンツに変更なし
            } else {
                deleteList.add(newData.downloadID);
            }
        }

        if (newData.downloadID != null) {
            record.setDownload_id(newData.downloadID);
        }
        if (newData.contentsID != null) {
            record.setContents_id(newData.contentsID);
        }
        if (newData.fileType != null) {
            record.setType(String.valueOf(newData.fileType));
        }
        if (newData.title != null) {
            record.setTitle(newData.title);
        }
        if (newData.author != null) {
            record.setAuthor(newData.author);
        }
        if (newData.keywords != null) {
            record.setKeywords(newData.keywords);
        }
        if (newData.distributorName != null) {
            record.setDistributor_name(newData.distributorName);
        }
        if (newData.distributorURL != null) {
            record.setDistributor_url(newData.distributorURL);
        }
        if (newData.fileSize != null) {
            record.setFileSize(String.valueOf(newData.fileSize));
        }
        if (newData.crc32 != null) {
            record.setCrc32(newData.crc32);
        }
        if (newData.originalFileName != null) {
            record.setOriginal_file_name(newData.originalFileName);
        }
        if (newData.pageCount != null) {
            record.setPage_count(newData.pageCount);
        }
        if (newData.downloadDate != null) {
            record.setDownload_date(newData.downloadDate);
        }
        if (newData.lastAccessDate != null) {
            record.setLast_access_date(newData.lastAccessDate);
        }
        if (newData.lastModify != null) {
            record.setLast_modify(newData.lastModify);
        }

        if (newData.labelID != null) {
            // Uses the record's download ID after the possible overwrite above, so the links
            // follow the ID the row will be saved under.
            updateLabelIDRef(record.getDownload_id(), newData.labelID);
        }

        // ナビ情報
        updateNavigateInfo(record.getDownload_id(), newData.navigateURL, newData.navigateMessage);

        if (newData.salesIDList != null) {
            updateSalesIDRef(record.getDownload_id(), newData.salesIDList);
        }

        if (newData.contentsURL != null) {
            record.setContents_dl_url(newData.contentsURL);
        }
        if (newData.thumbURL != null) {
            record.setThumb_dl_url(newData.thumbURL);
        }
        if (newData.viewerType != null) {
            record.setViewerType(newData.viewerType);
        }
        if (newData.annotation != null) {
            record.setAnnotation(newData.annotation);
        }

        //更新
        ContentsTable.update(setting.app_context, record);
    }

    /**
     * Applies an "update" server entry to an existing row. Unlike the "new" path it can set the
     * delete flag and then refreshes the thumbnail. It never changes download ID, file size, CRC,
     * page count or download date. An update for a download ID not stored locally is dropped
     * without error.
     */
    private static void processContentsUpdate(GetContents.ContentsUpdate updateData, ArrayList<String> deleteList) throws BookendException, XmlPullParserException, ApiErrorException, HttpErrorException {
        AppSetting setting = AppSetting.getInstance();

        ContentsRecord record = ContentsTable.selectByDownloadID(setting.app_context, updateData.downloadID);
        // Nothing to update; no row, links or thumbnail are created for an unknown download ID.
        if (record == null) {
            return;
        }

        //ContentsID の差し替えの場合、かつ、既に異なるIDのデータが登録されている場合、削除対象とする
        if (StringUtil.isNotEmpty(updateData.contentsID)) {
            // Same contents-ID swap rule as processContentsNew_Update: a different non-empty ID
            // queues the download ID for removal after the full fetch.
            if (record.getContents_id().equalsIgnoreCase(updateData.contentsID)) {
                //コンテンツに変更なし
            } else {
                deleteList.add(updateData.downloadID);
            }
        }

        if (updateData.contentsID != null) {
            record.setContents_id(updateData.contentsID);
        }
        if (updateData.fileType != null) {
            record.setType(String.valueOf(updateData.fileType));
        }
        if (updateData.title != null) {
            record.setTitle(updateData.title);
        }
        if (updateData.author != null) {
            record.setAuthor(updateData.author);
        }
        if (updateData.keywords != null) {
            record.setKeywords(updateData.keywords);
        }
        if (updateData.distributorName != null) {
            record.setDistributor_name(updateData.distributorName);
        }
        if (updateData.distributorURL != null) {
            record.setDistributor_url(updateData.distributorURL);
        }
        if (updateData.contentsURL != null) {
            record.setContents_dl_url(updateData.contentsURL);
        }
        if (updateData.thumbURL != null) {
            record.setThumb_dl_url(updateData.thumbURL);
        }

        if (updateData.lastAccessDate != null) {
            record.setLast_access_date(updateData.lastAccessDate);
        }
        if (updateData.lastModify != null) {
            record.setLast_modify(updateData.lastModify);
        }

        if (updateData.labelID != null) {
            updateLabelIDRef(record.getDownload_id(), updateData.labelID);
        }

        // ナビ情報
        updateNavigateInfo(record.getDownload_id(), updateData.navigateURL, updateData.navigateMessage);

        if (updateData.salesIDList != null) {
            updateSalesIDRef(record.getDownload_id(), updateData.salesIDList);
        }

        if (updateData.deleteFlag != null) {
            record.setDeleteFlag(updateData.deleteFlag);
        }
        if (updateData.viewerType != null) {
            record.setViewerType(updateData.viewerType);
        }
        if (updateData.annotation != null) {
            record.setAnnotation(updateData.annotation);
        }

        //更新
        ContentsTable.update(setting.app_context, record);

        //サムネイルをダウンロードし更新
        updateThumbnail(updateData.downloadID);
    }

    /**
     * Downloads the thumbnail with overwrite set to 1, replacing any existing image. A
     * BookendException is only logged, so a failed thumbnail never stops the sync.
     */
    private static void updateThumbnail(String download_id) {
        try {
            //サムネイルをダウンロードし更新
            DownloadThumbnailParam param = new DownloadThumbnailParam();
            param.download_id = download_id;
            param.overwrite = 1;
            Bookend.DownloadThumbnail(param);
        } catch (BookendException e) {
            Logput.e("updateThumbnail", e);
        }
    }

    /**
     * Copies license fields onto an existing contents row; a license for an unknown download ID is
     * skipped. In getContents it runs after that page's new and update entries, so rows created
     * earlier in the same page can receive their license here.
     */
    private static void processLicense(GetContents.License licenseData) {
        AppSetting setting = AppSetting.getInstance();

        ContentsRecord record = ContentsTable.selectByDownloadID(setting.app_context, licenseData.downloadID);
        if (record == null) {
            return;
        }

        if (licenseData.key != null) {
            // The license key is stored as the record's owner password.
            record.setOwner_password(licenseData.key);
        }
        if (licenseData.sharedDevice != null) {
            record.setSharedDevice(licenseData.sharedDevice);
        }
        if (licenseData.browse != null) {
            record.setBrowse(licenseData.browse);
        }
        if (licenseData.print != null) {
            record.setPrint(licenseData.print);
        }
        if (licenseData.invalidPlatform != null) {
            record.setInvalid_platform(licenseData.invalidPlatform);
        }
        if (licenseData.expiryDate != null) {
            record.setExpiry_date(licenseData.expiryDate);
        }

        //更新
        ContentsTable.update(setting.app_context, record);
    }

    /**
     * A label whose delete flag is true is removed together with every content link to it. Any
     * other label is built from the fields the server sent and passed to insertOrUpdate. A null
     * delete flag counts as "not deleted".
     */
    private static void processLabel(GetLabel.Label labelData) {
        AppSetting setting = AppSetting.getInstance();

        // Checks for null first because deleteFlag is a Boolean and unboxing null would throw.
        if ((labelData.deleteFlag != null) && (labelData.deleteFlag == true)) {
            //ラベルの削除
            LabelTable.deleteByLabelID(setting.app_context, labelData.labelID);
            RefContentsLabelTable.deleteByLabelID(setting.app_context, labelData.labelID);
        } else {
            LabelRecord record = new LabelRecord();
            if (labelData.labelID != null) {
                record.setLabelID(labelData.labelID);
            }
            if (labelData.name != null) {
                record.setName(labelData.name);
            }
            if (labelData.deleteFlag != null) {
                record.setDeleteFlag(labelData.deleteFlag);
            }
            if (labelData.lastModify != null) {
                record.setLastModify(labelData.lastModify);
            }

            //登録or更新
            LabelTable.insertOrUpdate(setting.app_context, record);
        }
    }

    /**
     * Same pattern as processLabel for sales entries: a true delete flag removes the sales row by
     * ID, otherwise the sent fields are written through insertOrUpdate. It is used by both the
     * GetContents and the GetSales responses.
     */
    private static void processSales(Sales data) {
        AppSetting setting = AppSetting.getInstance();

        if ((data.deleteFlag != null) && (data.deleteFlag == true)) {
            //セールス情報の削除
            SalesTable.deleteBySalesID(setting.app_context, data.salesID);
        } else {
            SalesRecord record = new SalesRecord();
            if (data.salesID != null) {
                record.setSalesID(data.salesID);
            }
            if (data.title != null) {
                record.setSalesTitle(data.title);
            }
            if (data.type != null) {
                record.setType(data.type);
            }
            if (data.salesURL != null) {
                record.setSalesUrl(data.salesURL);
            }
            if (data.iconURL != null) {
                record.setIconUrl(data.iconURL);
            }

            //登録or更新
            SalesTable.insertOrUpdate(setting.app_context, record);
        }
    }

    /**
     * Maps item nowCount of total onto the progress band start–end. Example: start 20, end 90,
     * nowCount 10, total 50 gives 20 + 70·10/50 = 34. The raw counts also go to the caller in a
     * SyncDataInfo.
     */
    private static void callCallback(SyncWithCloudLibraryParam param, int nowCount, int total, int start, int end) {
        //progress
        int call_progress = (int) (start + (float) (end - start) * (float) nowCount / (float) total);

        //result
        SyncDataInfo info = new SyncDataInfo(nowCount, total);

        CallbackUtil.callExecuting(param.callback_info, call_progress, null, info);
    }

    /**
     * Fetches content changes page by page until the server reports completion, returning the
     * server's sync date from the final page. Content-ID swaps are collected across all pages and
     * removed from the bookshelf only after the last page. The progress counter runs across pages,
     * so progress keeps rising instead of restarting per page.
     */
    private static String getContents(SyncWithCloudLibraryParam param, int progress_start, int progress_end) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException, BookendException {
        AppSetting setting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(setting.app_context);

        // 削除データリスト
        ArrayList<String> deleteList = new ArrayList<>();
        int dataMax = DATA_MAX;
        int offset = 0;
        int count = 0;
        for (; ; ) {
            // コンテンツ登録・更新情報（GetContents）
            GetContents.Param getParam = new GetContents.Param();
            getParam.libraryID = pref.getLibraryID();
            getParam.accessCode = pref.getAccessCode();
            getParam.userID = pref.getUserID();
            // Uses the stored sync date, so only changes since the previous successful sync are
            // requested; exec replaces that date only after this whole method and the later
            // fetches succeed.
            getParam.lastSyncDate = pref.getLastSyncDate();
            getParam.dataMax = dataMax;
            // The first request sends no offset; later requests send the offset from the previous
            // response.
            if (offset > 0) {
                getParam.offset = offset;
            }
            getParam.compress = true;
            GetContents.Response getResponse = GetContents.exec(getParam, setting.environment, setting.network_setting);
            // Total item count for progress; stays -1 when the server omits it.
            int size = -1;
            if (getResponse.total != null) {
                size = getResponse.total;
            }

            // 新規コンテンツ
            if (getResponse.contentsNewList != null) {
                for (GetContents.ContentsNew newData : getResponse.contentsNewList) {
                    // Only new and update entries advance the counter and the progress callback;
                    // licenses and sales are applied without progress reports.
                    count++;
                    callCallback(param, count, size, progress_start, progress_end);
                    processContentsNew(newData, deleteList);
                }
            }

            // コンテンツ更新
            if (getResponse.contentsUpdateList != null) {
                for (GetContents.ContentsUpdate updateData : getResponse.contentsUpdateList) {
                    count++;
                    callCallback(param, count, size, progress_start, progress_end);
                    processContentsUpdate(updateData, deleteList);
                }
            }

            // ライセンス更新
            if (getResponse.licenseList != null) {
                for (GetContents.License licenseData : getResponse.licenseList) {
                    processLicense(licenseData);
                }
            }

            // セールス情報
            if (getResponse.salesList != null) {
                for (Sales data : getResponse.salesList) {
                    processSales(data);
                }
            }

            // Overwritten on each page, so the value returned is the one from the page with status
            // 11000.
            String lastSyncDate = getResponse.lastSyncDate;

            // 全部取得したか
            if (getResponse.status.intValue() == 11000) {
                // 全部取得した
                //ContentsID が差し替えられたコンテンツを本棚から削除
                for (int i = 0; i < deleteList.size(); i++) {
                    // The true flag is passed through to ApiCommon.deleteContentFromBookshelf for
                    // each swapped-out content.
                    ApiCommon.deleteContentFromBookshelf(deleteList.get(i), true);
                }
                return lastSyncDate;
            } else {
                // 残りがあるので、offsetをセットして、Web API を実行
                offset = getResponse.offset;
            }
        }
    }

    /**
     * Fetches label changes since the last sync in a single request (no paging) and applies each
     * through processLabel.
     */
    private static void getLabel(SyncWithCloudLibraryParam param) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException {
        AppSetting setting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(setting.app_context);

        // ラベル（GetLabel）
        GetLabel.Param getParam = new GetLabel.Param();
        getParam.libraryID = pref.getLibraryID();
        getParam.accessCode = pref.getAccessCode();
        getParam.userID = pref.getUserID();
        getParam.lastSyncDate = pref.getLastSyncDate();
        getParam.compress = true;
        GetLabel.Response getResponse = GetLabel.exec(getParam, setting.environment, setting.network_setting);

        if (getResponse.labelList != null) {
            for (GetLabel.Label labelData : getResponse.labelList) {
                processLabel(labelData);
            }
        }
    }

    /**
     * Fetches sales changes since the last sync in a single request and applies each through
     * processSales. Unlike the contents and label requests, compress is not set here.
     */
    private static void getSales(SyncWithCloudLibraryParam param) throws ApiErrorException, IOException, XmlPullParserException, HttpErrorException {
        AppSetting setting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(setting.app_context);

        // セールス情報（GetSales）
        GetSales.Param getParam = new GetSales.Param();
        getParam.libraryID = pref.getLibraryID();
        getParam.accessCode = pref.getAccessCode();
        getParam.userID = pref.getUserID();
        getParam.lastSyncDate = pref.getLastSyncDate();
        GetSales.Response getResponse = GetSales.exec(getParam, setting.environment, setting.network_setting);

        if (getResponse.salesList != null) {
            for (Sales data : getResponse.salesList) {
                processSales(data);
            }
        }
    }

    /**
     * Sends each locally queued content change (last access, delete flag, last modify) to the
     * server. The queue is then rebuilt with only the entries that did not reach it.
     */
    private static void sendUpdateContents() {
        AppSetting setting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(setting.app_context);

        ArrayList<UpdateContentsRecord> updateList = UpdateContentsTable.selectAll(setting.app_context);
        ArrayList<UpdateContentsRecord> unsentList = new ArrayList<>();
        for (int i = 0; i < updateList.size(); i++) {
            UpdateContentsRecord record = updateList.get(i);
            UpdateContents.Param param = new UpdateContents.Param();
            param.libraryID = pref.getLibraryID();
            param.accessCode = pref.getAccessCode();
            param.downloadID = record.getDownloadID();
            param.lastAccessDate = record.getLastAccessDate();
            param.delete = record.getDeleteFlag();
            param.lastModify = record.getLastModify();

            // Each entry is sent on its own, so one failure does not stop the remaining entries or
            // the sync. An entry the server answered leaves the queue; one that did not reach it
            // (no connection, HTTP error) stays for the next sync.
            try {
                // Web APIを呼び出す
                UpdateContents.exec(param, setting.environment, setting.network_setting);
            } catch (ApiErrorException e) {
                // The server answered with an API error, so the entry counts as delivered and is
                // not kept.
                Logput.e("UpdateContents", e);
            } catch (Exception e) {
                Logput.e("UpdateContents", e);
                unsentList.add(record);
                //処理を続行する
            }
        }
        //登録を削除する
        UpdateContentsTable.deleteAll(setting.app_context);
        for (UpdateContentsRecord record : unsentList) {
            UpdateContentsTable.insertOrUpdate(setting.app_context, record);
        }
    }

    /**
     * Sends each queued license change (shared device, browse) to the server. Every failure is
     * logged and skipped, and the queue is emptied afterwards in all cases, so no entry is kept
     * for a later retry.
     */
    private static void sendUpdateLicense() {
        AppSetting setting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(setting.app_context);

        ArrayList<UpdateLicenseRecord> updateList = UpdateLicenseTable.selectAll(setting.app_context);
        for (int i = 0; i < updateList.size(); i++) {
            UpdateLicenseRecord record = updateList.get(i);
            UpdateLicense.Param param = new UpdateLicense.Param();
            param.libraryID = pref.getLibraryID();
            param.accessCode = pref.getAccessCode();
            param.downloadID = record.getDownloadID();
            param.sharedDevice = record.getSharedDevice();
            param.browse = record.getBrowse();

            try {
                // Web APIを呼び出す
                UpdateLicense.exec(param, setting.environment, setting.network_setting);
            } catch (Exception e) {
                Logput.e("UpdateContents", e);
                //処理を続行する
            }
        }
        //登録を削除する
        UpdateLicenseTable.deleteAll(setting.app_context);
    }

    /**
     * Returns true when a sync should be skipped because fewer than interval seconds have passed
     * since the stored last sync date. It never skips on the first sync (no stored date), with an
     * interval of zero or less, or when the stored date cannot be parsed.
     */
    private static boolean checkConsecutiveProcess(int interval) {
        boolean skip = false;
        AppSetting setting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(setting.app_context);
        String lastSyncDateStr = pref.getLastSyncDate();
        if (StringUtil.isEmpty(lastSyncDateStr)) {
            //初回の取得の場合は制限しない
            return skip;
        }

        if (interval <= 0) {
            return skip;
        }

        try {
            Calendar now = DateUtil.getNowUTC();
            Calendar last = DateUtil.stringToCalendar(lastSyncDateStr);
            // Example: interval 60, last sync 12:00:00 → threshold 12:01:00; now 12:00:30 is
            // before it, so skip is true; now 12:01:00 or later gives false.
            last.add(Calendar.SECOND, interval);
            if (now.before(last)) {
                //前回の同期から間隔が短い場合に限り、実行しない
                skip = true;
            } else {
                skip = false;
            }
        } catch (ParseException e) {
            Logput.e("## ignored exception", e);
            skip = false;
        }
        return skip;
    }

    /**
     * Runs one full sync. The order matters: local queues go up before server changes come down,
     * and the new sync date is saved only after contents, labels and sales all succeed. Every
     * exception reaches the caller as a BookendException: BookendException unchanged, API status
     * 11041 as RETURN_CODE_UPDATING_CLOUD_LIBRARY, and anything else as code 1.
     */
    public static void exec(SyncWithCloudLibraryParam param) throws BookendException {
        AppSetting setting = AppSetting.getInstance();
        try {
            Preferences pref = Preferences.getInstance(setting.app_context);
            // Sent before the null check so the caller always gets a start event; with a null
            // param the callback info is null and checkParameter then throws code 2.
            CallbackUtil.callPreExec((param != null) ? param.callback_info : null, "init");

            checkParameter(param);
            ApiCommon.checkInitSDK();
            ApiCommon.checkOnline();
            // param is known non-null here because checkParameter threw otherwise.
            if (checkConsecutiveProcess(param.time_interval)) {
                //前回の実行からN秒以内のため受け付けない
                return;
            }
            // Progress points 5, 10, 15 and 20 mark the three send steps finishing; getContents
            // then fills 20–90 per item.
            CallbackUtil.callExecuting(param.callback_info, 5, null);

            // コンテンツ更新情報送信
            sendUpdateContents();
            CallbackUtil.callExecuting(param.callback_info, 10, null);

            // ライセンス更新情報送信
            sendUpdateLicense();
            CallbackUtil.callExecuting(param.callback_info, 15, null);

            // アノテーション、しおり、読了フラグ送信
            ApiCommon.sendStoredAnnotAndReadingLog();
            CallbackUtil.callExecuting(param.callback_info, 20, null);

            // 新規や変更があったコンテンツを同期
            String lastSyncDate = getContents(param, 20, 90);
            CallbackUtil.callExecuting(param.callback_info, 90, null);

            // ラベルを同期
            getLabel(param);
            CallbackUtil.callExecuting(param.callback_info, 95, null);

            // セールス情報を同期
            getSales(param);
            // クラウドライブラリの最終同期日を保存
            pref.setLastSyncDate(lastSyncDate);

            CallbackUtil.callFinishOK(param.callback_info, "completed");
            return;
        } catch (Exception e) {
            // The error callback fires for every failure before the exception is mapped and
            // rethrown.
            CallbackUtil.callFinishError((param != null) ? param.callback_info : null, e.getMessage());
            if (e instanceof BookendException) {
                throw (BookendException) e;
            }
            if (e instanceof ApiErrorException) {
                // Status 11041 from the server becomes code 104 with a localised message; other
                // API statuses fall through to the generic code 1.
                if (((ApiErrorException) e).getStatus() == 11041) {
                    throw new BookendException(RETURN_CODE_UPDATING_CLOUD_LIBRARY, setting.app_context.getString(R.string.be_get_contents_11041));
                }
            }
            // The original exception is attached as the cause of the generic error.
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
