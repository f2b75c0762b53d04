/*
 * Wraps one private SharedPreferences file named "settings" in a lazily created singleton and
 * gives typed getters and setters for sort order, cloud-library sort and filter, a suggestion
 * flag, a temporary mail address, a check code, an authorized email, the viewed download id and
 * the default PDF viewer. The static pref field is assigned only in the constructor, so
 * getInstance must run before any getter or setter. Every write goes through a private commit
 * overload that opens an editor, puts one value and commits synchronously. Each key is kept as a
 * String, long or boolean, and its getter must read it with that same type.
 */
package net.calmera.bookend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import net.calmera.bookend.sdk.util.Util;

public class BookendAppPref {

    //フィールド
    //***********************************************************************************************

    private static BookendAppPref instance = null;
    /**
     * Static, so every caller shares this one preferences handle once the singleton exists.
     */
    private static SharedPreferences pref = null;

    //定数
    public static final String SETTINGS_FILE_NAME = "settings";

    /**
     * This sort value is kept as a String, while the cloud-library sort below uses the same codes
     * but stores them as a long.
     */
    public static final String PREF_SORT = "sort";
    public static final int SORT_TYPE_DOWNLOAD_DATE_DESC = 100; //ダウンロード日降順
    public static final int SORT_TYPE_DOWNLOAD_DATE_ASC  = 101; //ダウンロード日昇順
    public static final int SORT_TYPE_TITLE_DESC  = 102; //タイトル降順
    public static final int SORT_TYPE_TITLE_ASC = 103; //タイトル昇順

    /**
     * Takes the same SORT_TYPE_* codes as PREF_SORT.
     */
    public static final String PREF_CLOUD_LIBRARY_SORT = "cloud_library_sort";

    public static final String PREF_CLOUD_LIBRARY_FILTER = "cloud_library_filter";
    /**
     * These filter codes are 201 and 202, so they cannot clash with the 100-103 sort codes.
     */
    public static final int FILTER_VIEW_DELETE_CONTENTS = 201; //削除済み
    public static final int FILTER_VIEW_ALL_CONTENTS = 202;    //全て

    public static final String PREF_DID_SUGGEST_REGISTERING_CLOUDLIBRARY = "did_suggest_registering_cloudlibrary";

    public static final String PREF_MAILADDRESS_TEMPORARY = "mailAddress_temporary";
    public static final String PREF_CHECKCODE = "checkCode";

    public static final String PREF_AUTHORIZED_EMAIL = "authorized_email";  //クラウドライブラリを開設しているEメールアドレス

    public static final String PREF_VIEWING_DOWNLOAD_ID = "viewing_download_id";

    public static final String PREF_DEFAULT_PDF_VIEWER = "default_pdf_viewer";
    public static final int PDF_VIEWER_TYPE_ADOBE_READER = 0;
    public static final int PDF_VIEWER_TYPE_BOOKEND_PDF_VIEWER = 1;


    //コンストラクタ
    //***********************************************************************************************

    private BookendAppPref(Context context) {
        // MODE_PRIVATE limits the file to this app.
        pref = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }


    public static BookendAppPref getInstance(Context context) {

        // The context is only used on the first call; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new BookendAppPref(context);
        }

        return instance;
    }

    /**
     * ソート種別を取得する。
     */
    public int getSortType() {
        // When the key is missing, the default string "100" is parsed.
        // SORT_TYPE_DOWNLOAD_DATE_DESC is also passed to Util.parseIntIgnoreException as its
        // second argument.
        return Util.parseIntIgnoreException(pref.getString(PREF_SORT, String.valueOf(SORT_TYPE_DOWNLOAD_DATE_DESC)), SORT_TYPE_DOWNLOAD_DATE_DESC);
    }

    /**
     * ソート種別を設定する。
     */
    public void setSortType(int sort) {
        commit(PREF_SORT, String.valueOf(sort));
    }

    public int getCloudLibrarySortType() {
        // The value is stored as a long and cast back to int. Reading this key with getString
        // would throw ClassCastException, because SharedPreferences checks the stored type.
        return (int) pref.getLong(PREF_CLOUD_LIBRARY_SORT, SORT_TYPE_DOWNLOAD_DATE_DESC);
    }

    public void setCloudLibrarySortType(int sortType) {
        commit(PREF_CLOUD_LIBRARY_SORT, (long) sortType);
    }

    public int getCloudLibraryFilterType() {
        // With nothing stored, the filter defaults to 202 (all contents).
        return (int) pref.getLong(PREF_CLOUD_LIBRARY_FILTER, FILTER_VIEW_ALL_CONTENTS);
    }

    public void setCloudLibraryFilterType(int filterType) {
        commit(PREF_CLOUD_LIBRARY_FILTER, (long)filterType);
    }

    public void setDidSuggestRegisteringCloudLibrary(boolean didSuggest) {
        commit(PREF_DID_SUGGEST_REGISTERING_CLOUDLIBRARY, didSuggest);
    }

    public boolean getDidSuggestRegisteringCloudLibrary() {
        // Returns false until the flag has been written once.
        return pref.getBoolean(PREF_DID_SUGGEST_REGISTERING_CLOUDLIBRARY, false);
    }

    /**
     * 一時的なメールアドレスを取得する。
     *
     * @return 一時的なメールアドレス
     * @see {@link #setMailAddress_temporary}
     */
    public String getMailAddress_temporary() {
        // Returns null if nothing was ever stored. The same holds for the check code, the
        // authorized email and the viewing download id.
        return pref.getString(PREF_MAILADDRESS_TEMPORARY, null);
    }

    /**
     * 一時的なメールアドレスを設定する。
     *
     * @param mailAddress メールアドレス
     * @see {@link #getMailAddress_temporary}
     */
    public void setMailAddress_temporary(String mailAddress) {
        commit(PREF_MAILADDRESS_TEMPORARY, mailAddress);
    }

    /**
     * チェックコードを取得する。
     *
     * @return チェックコード
     * @see {@link #setCheckCode}
     */
    public String getCheckCode() {
        return pref.getString(PREF_CHECKCODE, null);
    }

    /**
     * チェックコードを設定する。
     *
     * @param checkCode チェックコード
     * @see {@link #getCheckCode}
     */
    public void setCheckCode(String checkCode) {
        commit(PREF_CHECKCODE, checkCode);
    }

    public String getAuthorizedEmail() {
        return pref.getString(PREF_AUTHORIZED_EMAIL, null);
    }

    public void setAuthorizedEmail(String email) {
        commit(PREF_AUTHORIZED_EMAIL, email);
    }

    public String getViewingContentDownloadId() {
        return pref.getString(PREF_VIEWING_DOWNLOAD_ID, null);
    }

    public void setViewingContentDownloadId(String id) {
        commit(PREF_VIEWING_DOWNLOAD_ID, id);
    }

    /**
     * Deletes the key, so getViewingContentDownloadId goes back to returning null.
     */
    public void removeViewingContentDownloadId() {
        remove(PREF_VIEWING_DOWNLOAD_ID);
    }

    /**
     * PDFを表示するPDFViewerの設定値を取得する。
     *
     * @return {@link #PDF_VIEWER_TYPE_ADOBE_READER} adobe PDF Reader
     * @return {@link #PDF_VIEWER_TYPE_BOOKEND_PDF_VIEWER} Bookend PDF Viewer
     * @see #setDefaultPDFViewer(int)
     */
    public int getDefaultPDFViewer() {
        //API 22以下、API 30以上ではAdobeReaderを既定にしない
        int defaultPDFViewer = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ? PDF_VIEWER_TYPE_ADOBE_READER : PDF_VIEWER_TYPE_BOOKEND_PDF_VIEWER;

        // The default depends on the running API level: above 22 and below 30 it is the Adobe
        // Reader code 0, otherwise the built-in viewer code 1. For example, on API 28 it is 0, and
        // on API 22 or 30 it is 1. A stored value always overrides this default.
        return (int) pref.getLong(PREF_DEFAULT_PDF_VIEWER, defaultPDFViewer);
    }

    /**
     * Bookendで使用するPDFViewerを設定する。
     *
     * @param type PDFViewerの種別
     * @see #getDefaultPDFViewer()
     */
    public void setDefaultPDFViewer(int type) {
        // Stored as a long to match the getLong read in getDefaultPDFViewer.
        commit(PREF_DEFAULT_PDF_VIEWER, (long) type);

    }

    //privateメソッド
    //***********************************************************************************************

    /**
     * 設定値を全てクリアする。
     */
    private void clear() {
        // Removes every key in the file, including ones not declared in this class.
        SharedPreferences.Editor editor = pref.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * 設定値を削除する。
     *
     * @param key 削除する設定の名前
     */
    private void remove(String key) {
        // Removes only this one key and commits it at once.
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(key);
        editor.commit();
    }

    /**
     * commit() writes to storage synchronously before it returns, so a getter called right after
     * sees the new value.
     */
    private void commit(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void commit(String key, boolean value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void commit(String key, long value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

}
