/*
 * Static helpers around the Bookend SDK. Most read one setting by building a GetSettingParam with
 * a SettingCode and taking its value. Each value is then returned as is, parsed as an int, or
 * compared to "1". Other helpers detect staging modes by marker files on external storage, open
 * URLs, count app messages, and check downloads and licenses. They also translate preference
 * filter and sort codes into GetContentsParam constants.
 */
package net.calmera.bookend.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.sdk.SettingCode;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.CheckLicenseResult;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.GetAppMessageParam;
import net.calmera.bookend.sdk.api.param.GetContentParam;
import net.calmera.bookend.sdk.api.param.GetContentsParam;
import net.calmera.bookend.sdk.api.param.GetSettingParam;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * @brief ユーティリティ
 */
public class Util {

    /**
     * isStgMode and isCustomerStgMode look for these names directly under the external storage
     * root.
     */
    public static final String STG_FILE  = "STG.txt";			// ステージング環境
    public static final String CUSTOMER_STG_FILE  = "CUSTOMER_STG.txt";		// 顧客評価環境
    
    /**
     * ネットワーク状態チェック。
     * @return 状態 true/false=ネットワークに接続している/接続していない状態
     */
    public static boolean isOnline() throws BookendException {
    	// 100: オンライン
    	return Bookend.GetNetworkState() == 100;
    }

    /**
     * ユーザIDを取得
     */
    public static String getUserID() throws BookendException {
        // Every getter queries the SDK again; nothing is cached in this class.
        return Bookend.GetSetting(new GetSettingParam(SettingCode.USER_ID)).value;
    }

    /**
     * ライブラリIDを取得
     */
    public static String getLibraryID() throws BookendException {
        return Bookend.GetSetting(new GetSettingParam(SettingCode.LIBRARY_ID)).value;
    }

    /**
     * ネットワークタイムアウト値を取得
     */
    public static int getNetworkTimeout() throws BookendException {
        // A value that is not a decimal integer throws NumberFormatException; SDK failures surface
        // as BookendException.
        return Integer.parseInt(Bookend.GetSetting(new GetSettingParam(SettingCode.NETWORK_TIMEOUT)).value);
    }

    /**
     * ネットワークリトライ回数を取得
     */
    public static int getNetworkRetryCount() throws BookendException {
        return Integer.parseInt(Bookend.GetSetting(new GetSettingParam(SettingCode.NETWORK_RETRY_COUNT)).value);
    }

    /**
     * ネットワークリトライ間隔を取得
     */
    public static int getNetworkRetryWait() throws BookendException {
        return Integer.parseInt(Bookend.GetSetting(new GetSettingParam(SettingCode.NETWORK_RETRY_WAIT)).value);
    }

    /**
     * Cloud Library種別を取得
     */
    public static int getCloudLibrarytype() throws BookendException {
        // StoreUtil.openStore compares this to 1 to choose which identifier goes into the store
        // URL.
        return Integer.parseInt(Bookend.GetSetting(new GetSettingParam(SettingCode.CLOUD_LIB_AUTH_TYPE)).value);
    }

    /**
     * Cloud Library(VNERING)登録状態
     */
    public static boolean isCloudLibraryRegistered() throws BookendException {
        // Only the exact string "1" counts as registered; "0", "" or "true" give false.
        return Bookend.GetSetting(new GetSettingParam(SettingCode.CLOUD_LIB_REGISTERED)).value.compareTo("1") == 0;
    }

    /**
     * VNERING IDを取得
     */
    public static String getCloudLibraryAuthID() throws BookendException {
        return Bookend.GetSetting(new GetSettingParam(SettingCode.CLOUD_LIB_AUTH_ID)).value;
    }

    /**
     * 認証IDのカスタムタイトルを取得(VNERING以外の設定)
     */
    public static String getCloudLibraryAuthIdTitle() throws BookendException {
        return Bookend.GetSetting(new GetSettingParam(SettingCode.CLOUD_LIB_AUTH_ID_TITLE)).value;
    }

    /**
     * Cloud Library 認証IDのカスタムタイトルを取得(表示名称)
     */
    public static String getCloudLibraryCustomAuthIdDispName() throws BookendException {
        return Bookend.GetSetting(new GetSettingParam(SettingCode.CLOUD_LIB_AUTH_ID_DISP_NAME)).value;
    }

    /**
     * 読書ログ機能が有るかどうかを取得
     */
    public static boolean hasReadingLogFunction() throws BookendException {
        return Bookend.GetSetting(new GetSettingParam(SettingCode.READING_LOG)).value.compareTo("1") == 0;
    }

    /**
     * 読書ログ送信するかどうかを取得
     */
    public static boolean isReadingLogEnabled() throws BookendException {
        return Bookend.GetSetting(new GetSettingParam(SettingCode.READING_LOG_ON)).value.compareTo("1") == 0;
    }

    /**
     * 読書ログ送信するかどうかを設定する
     */
    public static void setReadingLogEnabled(boolean isEnable) throws BookendException {
        // Writes "1" or "0", the same form isReadingLogEnabled reads back, so a set followed by a
        // get round-trips.
        Bookend.SetSetting(new SetSettingParam(SettingCode.READING_LOG_ON, isEnable ? "1":"0"));
    }

    /**
     * 指定されたパスにファイルが存在するかどうか
     * @param path
     * @return true/ファイルが存在する 　false/存在しない
     */
    public static boolean isFileExist(String path) {
        // Null or empty paths return false without touching the file system.
        if (StringUtil.isEmpty(path)) return false;

        File f = new File(path);
        return  f.exists();
    }

    /**
     * ダウンロードIDからコンテンツ情報を取得
     */
    public static ContentInfo getContentInfoFromDownloadID(String download_id) throws BookendException {
        GetContentParam p = new GetContentParam();
        p.type = 1;
        p.download_id = download_id;
        // The lookup is keyed by download_id with type set to 1; the SDK result is returned
        // unchanged.
        return Bookend.GetContent(p);
    }

    /**
     * ステージングモードかどうか
     * @param context Context
     * @return true:ステージングモード　false:通常モード
     */
    public static boolean isStgMode(Context context) {

        // The check runs on every call, so creating or deleting the marker file takes effect on
        // the next call.
        String strPath = Environment.getExternalStorageDirectory().getPath() + "/" + STG_FILE;
        if (Util.isFileExist(strPath)) {
            return true;
        }
        return false;
    }

    /**
     * 顧客ステージングモードかどうか
     * @param context Context
     * @return true:顧客ステージングモード　false:通常モード
     */
    public static boolean isCustomerStgMode(Context context) {
        // Independent of isStgMode; both can be true if both marker files exist.
        String strPath = Environment.getExternalStorageDirectory().getPath() + "/" + CUSTOMER_STG_FILE;
        if (Util.isFileExist(strPath)) {
            return true;
        }
        return false;
    }

    /**
     * ブラウザでURLで遷移
     * @param context Context
     * @param url URL
     */
    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setFlags replaces any flags; NEW_TASK allows starting from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 未読件数を返す
     * @param context Context
     * @return 未読件数
     */
    public static int getNumberOfUnreadAppMessage(Context context) throws BookendException {
        GetAppMessageParam param = new GetAppMessageParam();
        // The count is the size of the returned list, so the matching messages are fetched only to
        // be counted.
        param.filter_type = 1;
        return Bookend.GetAppMessage(param).size();
    }

    /**
     * 全件数を返す
     * @param context Context
     * @return 件数
     */
    public static int getNumberOfAllAppMessage(Context context) throws BookendException {
        // A fresh param with no filter set, so the count covers whatever the SDK returns by
        // default.
        GetAppMessageParam param = new GetAppMessageParam();
        return Bookend.GetAppMessage(param).size();
    }

    /**
     * 指定したコンテンツがダウンロード済みかどうかを返す
     * @param info コンテンツ情報
     * @return true/ダウンロード済み　false/未ダウンロード
     */
    public static boolean isDownloadedContent(ContentInfo info) {
        // Downloaded means only that a file exists at info.file_path.
        return FileUtil.isExist(info.file_path);
    }

    /**
     * コンテンツの閲覧権限が存在するかどうかを返す
     * @param info コンテンツ情報
     * @return 権限が有ればtrue/無ければfalse
     */
    public static boolean checkLicenseOfContent(ContentInfo info) throws BookendException {
        // The content is viewable only when all five result fields are non-zero; the first zero
        // field returns false.
        CheckLicenseResult result = Bookend.CheckLicense(info);
        if ( result.supported_file_type == 0 )
        {
            return false;
        }
        if ( result.not_expired == 0 )
        {
            return false;
        }
        if ( result.view_counts == 0 )
        {
            return false;
        }
        if ( result.not_invalid_platform == 0 )
        {
            return false;
        }
        if ( result.share_counts == 0 )
        {
            return false;
        }

        return true;
    }

    /**
     * Only FILTER_VIEW_DELETE_CONTENTS maps to not-downloaded-only; every other value, including
     * unknown ones, maps to no filter.
     */
    public static int getSDKFilterTypeFromPrefFilterType(int filterType) {
        switch (filterType) {
            case BookendAppPref.FILTER_VIEW_DELETE_CONTENTS:
                return GetContentsParam.FILTER_TYPE_NOT_DOWNLOADED_ONLY;

    		default:
    			return GetContentsParam.FILTER_TYPE_NONE;
    	}
    }

    /**
     * The four known sort codes map one to one; any other value falls back to download date
     * descending, the same as SORT_TYPE_DOWNLOAD_DATE_DESC.
     */
    public static int getSDKSortTypeFromPrefSortType(int sortType) {
        switch (sortType) {

            case BookendAppPref.SORT_TYPE_DOWNLOAD_DATE_DESC:
                return GetContentsParam.SORT_TYPE_DOWNLOAD_DATE_DESCENDANT;
            case BookendAppPref.SORT_TYPE_DOWNLOAD_DATE_ASC:
                return GetContentsParam.SORT_TYPE_DOWNLOAD_DATE_ASCENDANT;
            case BookendAppPref.SORT_TYPE_TITLE_DESC:
                return GetContentsParam.SORT_TYPE_TITLE_DESCENDANT;
            case BookendAppPref.SORT_TYPE_TITLE_ASC:
                return GetContentsParam.SORT_TYPE_TITLE_ASCENDANT;

            default:
                return GetContentsParam.SORT_TYPE_DOWNLOAD_DATE_DESCENDANT;
        }
    }
}
