/*
 * Keeps the download and license state of shelf items, one entry per download ID, in a single
 * lazily created shared instance. setData builds or refreshes an entry from a ContentInfo. It
 * takes the download status from whether the content file exists and the license status from a
 * Bookend license check. updateItemInfo then moves that entry through download states as progress
 * is reported. The two query methods scan every entry to decide whether all licensed items are
 * complete and whether any item is still queued or downloading.
 */
package net.calmera.bookend.activity;

import java.util.HashMap;
import java.util.Iterator;

import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.CheckLicenseResult;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookendlib.Logput;

public class WebBookShelfItemInfoManager {

    /**
     * Entries are added only by setData and stay until clearData; an existing entry is updated in
     * place, never replaced.
     */
    private HashMap<String, ItemInfo> download_info = new HashMap<String, ItemInfo>();

    private static WebBookShelfItemInfoManager _this;

    private WebBookShelfItemInfoManager() {
    }

    /**
     * Creates the instance on the first call, so every later caller shares the same map.
     */
    public static WebBookShelfItemInfoManager getInstantce() {
        if (_this == null) {
            _this = new WebBookShelfItemInfoManager();
        }
        return _this;
    }

    public void clearData() {
        download_info.clear();
    }

    public void setData(ContentInfo info) throws BookendException {
        ItemInfo itemInfo = getByDownloadID(info.download_id);
        if (itemInfo == null) { // もし、ステータスがセットされていなければ
            itemInfo = new ItemInfo();

            if (FileUtil.isExist(info.file_path)) { // ダウンロードフォルダにコンテンツが存在すれば、コンプリート状態とする。
                itemInfo.status = ItemStatus.COMPLETED;
            } else {
                itemInfo.status = ItemStatus.INIT;
            }

            download_info.put(info.download_id, itemInfo);
        } else {    // もし、ステータスがセットされていれば
            // ステータスを確認し、もしダウンロード完了状態となっている場合、そのファイルが存在しなければ、ステータスを未ダウンロードに戻す。
            switch (itemInfo.status) {
                case COMPLETED:

                    // A completed item whose file has since disappeared drops back to INIT. Other
                    // statuses are left alone so that an active or queued download is not reset.
                    if (!FileUtil.isExist(info.file_path)) {
                        itemInfo.status = ItemStatus.INIT;
                    }

                    break;

                default:
                    break;
            }
        }

        // This runs for both new and existing entries, so each setData call re-checks the license.
        // A BookendException from the check propagates after the status has already been stored.
        itemInfo.licenseStatus = getLicenseStatus(info);    // ライセンス情報更新
    }

    public ItemInfo getByDownloadID(String downloadID) {
        return download_info.get(downloadID);
    }

    public void updateItemInfo(String downloadID, ItemStatus status, int progress, long current, long max, String errorMessage) {

        // Expects setData to have registered this ID first.
        ItemInfo itemInfo = getInstantce().getByDownloadID(downloadID);
        if (itemInfo.status != status) {
            // ダウンロードキャンセル済の場合は、downloadingへの変更は無視する
            if (!(itemInfo.status == ItemStatus.WAIT_CANCEL && status == ItemStatus.DOWNLOADING)) {
                Logput.i("status changed: " + downloadID + " from: " + itemInfo.status + " to: " + status);
                itemInfo.status = status;
            }
        }

        // A negative progress keeps the previous value. current, max and errorMessage are always
        // overwritten, including with null.
        if(progress >= 0) itemInfo.progress = progress;

        itemInfo.current = current;
        itemInfo.max = max;
        itemInfo.errorMessage = errorMessage;

    }

    /**
     * Returns false at the first entry with OK license that is not COMPLETED. Entries with any
     * other license status are skipped, so an empty map yields true. For example, A OK/COMPLETED
     * with B EXPIRED/INIT gives true, and adding C OK/WAITING gives false.
     */
    public boolean isAllItemDownloaded() {

        Iterator<String> iterator = download_info.keySet().iterator();
        while (iterator.hasNext()) {
            final String download_id = iterator.next();
            final ItemInfo itemInfo = download_info.get(download_id);

            switch(itemInfo.licenseStatus) {
                case OK:
                    switch (itemInfo.status) {
                        case COMPLETED:

                            continue;   // 継続（ダウンロード中ではない）

                        default:

                            return false;   // 中断
                    }

                default:

                    continue;   // 継続（ライセンス状態が不正）
            }
        }

        return true;
    }

    /**
     * True as soon as any entry is WAITING or DOWNLOADING, whatever its license status;
     * WAIT_CANCEL and the other states count as not active.
     */
    public boolean isWaitOrDownloadingItemExist() {

        Iterator<String> iterator = download_info.keySet().iterator();
        while (iterator.hasNext()) {
            final String download_id = iterator.next();
            final ItemInfo itemInfo = download_info.get(download_id);

            switch(itemInfo.status) {
                case WAITING:
                case DOWNLOADING:
                    return true;

                default:

                    continue;
            }
        }

        return false;
    }

    /**
     * A non-static inner class whose fields are written directly by setData and updateItemInfo;
     * toString leaves out licenseStatus.
     */
    public class ItemInfo {

        public ItemStatus status;
        public int progress;
        public long current;
        public long max;
        public String errorMessage;
        public LicenseStatus licenseStatus;
        public boolean loadThumbError;  // サムネイル読み込みに失敗した時のフラグ

        @Override
        public String toString() {
            return "ItemInfo{" +
                    "status=" + status +
                    ", progress=" + progress +
                    ", current=" + current +
                    ", max=" + max +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", loadThumbError=" + loadThumbError +
                    '}';
        }
    }

    public static enum ItemStatus {
        INIT, WAITING, DOWNLOADING, COMPLETED, ERROR, WAIT_CANCEL, CANCELED
    }

    public static enum LicenseStatus {
        OK, NO_SUPPORETD_FILE_TYPE, EXPIRED, NO_VIEW_COUNT, INVALID_PLATFORM, NO_SHARED_COUNT
    }

    /**
     * Tests the result flags in a fixed order and returns the first one equal to zero, so content
     * that is both unsupported and expired reports NO_SUPPORETD_FILE_TYPE. OK is returned only
     * when all five flags are non-zero.
     */
    private LicenseStatus getLicenseStatus(ContentInfo content) throws BookendException {

        CheckLicenseResult result = Bookend.CheckLicense(content);

        if(result.supported_file_type == 0) {    // サポートされていないファイル形式
            return LicenseStatus.NO_SUPPORETD_FILE_TYPE;
        } else if(result.not_expired == 0) {      // ライセンス有効期限切れ
            return LicenseStatus.EXPIRED;
        } else if(result.view_counts == 0) {      // 回数制限切れ
            return LicenseStatus.NO_VIEW_COUNT;
        } else if(result.not_invalid_platform == 0) {
            return LicenseStatus.INVALID_PLATFORM;
        } else if (result.share_counts == 0) {
            return LicenseStatus.NO_SHARED_COUNT;
        }

        return LicenseStatus.OK;
    }
}
