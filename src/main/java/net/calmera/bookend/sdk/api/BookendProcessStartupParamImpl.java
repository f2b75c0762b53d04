/*
 * Turns the Intent that launched the host Activity into a ProcessStartupResult whose type code
 * tells the caller what was handled. The codes are 0 for nothing, 1 for a download request, 2 for
 * version info sent back, 3 for a custom-auth token, 4 for a stored book to open, 5 for a plain
 * start and 6 for a cloud-library sync that has started. exec validates the Intent, marks it
 * processed, matches the URI scheme against each prefix plus the configured custom name and hands
 * the URI to one handler. The download, info and custom-auth handlers finish before returning,
 * while openCloudLibraryContent may start a chain of AsyncTasks (sync, download, open) that
 * reports through the caller's ApiCallbackInfo. Shared state comes from the AppSetting and
 * Preferences singletons and from ContentsTable.
 */
package net.calmera.bookend.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.ApiCallbackInfo;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.CustomAuthInfo;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;
import net.calmera.bookend.sdk.api.data.ProcessStartupResult;
import net.calmera.bookend.sdk.api.param.ProcessStartupParam;
import net.calmera.bookend.sdk.asynctask.DownloadContentFromCloudLibraryTask;
import net.calmera.bookend.sdk.asynctask.StartViewContentTask;
import net.calmera.bookend.sdk.asynctask.SyncWithCloudLibraryTask;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.AuthWebSite;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.HashUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * 概要：Intentがセットされている場合は、その内容に従った処理を行います。<br>
 * <br>
 * Intentには次の6つのURLスキームが使用できます。<br>
 * <ul>
 * <li>bestart[カスタム名]<br>
 *     何も処理せずに結果を返します。<br>
 * </li>
 * <li>bedlct[カスタム名]<br>
 *     Bookendに書籍のダウンロードを指示します。<br>
 * </li>
 * <li>beopc[カスタム名]<br>
 *     Bookendに書籍を開くことを指示します。<br>
 * </li>
 * <li>bectwa[カスタム名]<br>
 *     クラウド本棚のカスタム認証情報を受け取ります。<br>
 * </li>
 * <li>behttp[カスタム名]<br>
 *     Bookendに書籍のダウンロードを指示します。<br>
 * </li>
 * <li>beinfo[カスタム名]<br>
 *     Bookendのバージョン情報を取得します。<br>
 * </li>
 * </ul>
 *
 * </p>
 */
public class BookendProcessStartupParamImpl {

    // Result Value
    public static final int DOWNLOAD_FROM_CLOUD_LIBRARY_COMPLETED = 406;

    /**
     * A null param or intent fails with code 2 before the SDK-initialisation check runs, so these
     * errors surface even when the SDK is not initialised.
     */
    public static ProcessStartupResult exec(ProcessStartupParam _param) throws BookendException {
        try {
            // check parameter.
            if (_param == null) {
                throw new BookendException(2,
                        "param is required.");
            }
            if (_param.intent == null) {
                throw new BookendException(2,
                        "intent is required.");
            }

            // 初期化されていなければ例外発生
            ApiCommon.checkInitSDK();

            // The isProcessed extra is the marker written just below, before any handler runs, so
            // an Intent delivered again, or relaunched from the recents list, returns type 0
            // without being handled twice, even if its first handling threw.
            boolean isProcessed = _param.intent.getBooleanExtra("isProcessed", false);
            if ((_param.intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                Logput.v("Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY found.");
                isProcessed = true;
            }

            // 既に処理済みの場合は、何もしない。
            if (!isProcessed) {

                // isProcessedは、Intentが再び呼ばれた時の二重処理を防ぐため設定している
                _param.intent.putExtra("isProcessed", true);

                // Intent解析
                AppSetting appSetting = AppSetting.getInstance();

                // A null custom name becomes empty, so the schemes are then the bare prefixes such
                // as behttp; matching is case-insensitive, so BEHTTPfoo matches behttp plus the
                // name foo.
                String custom_name = appSetting.custom_name==null?"":appSetting.custom_name;
                Uri data = _param.intent.getData();
                // An ordinary launch without a data URI falls through to type 0.
                if (data != null) {
                    String scheme = data.getScheme();

                    // カスタムURLを処理
                    if (scheme.compareToIgnoreCase("behttp" + custom_name) == 0) {
                        // ＜コンテンツ配布ファイル＞ダウンロード処理
                        return downloadContent(appSetting.app_context, data);
                    }
                    if (scheme.compareToIgnoreCase("beinfo" + custom_name) == 0) {
                        // BookendバージョンURLを処理
                        return returnAppInfo(appSetting.app_context, data);
                    }
                    if (scheme.compareToIgnoreCase("bectwa" + custom_name) == 0) {
                        // カスタム認証URLを処理
                        return cloudLibraryCustomAuth(appSetting.app_context, data);
                    }
                    // The authWebsite extra defaults to true, so external-site authentication runs
                    // unless the caller explicitly set it to false.
                    if (scheme.compareToIgnoreCase("beopc" + custom_name) == 0) {
                        // 書籍の表示指示URLを処理
                        boolean authWebsite = _param.intent.getBooleanExtra("authWebsite", true);
                        return openCloudLibraryContent(
                                appSetting.app_context, data, authWebsite, 
                                _param. activity, _param. api_callback_info);
                    }
                    // Handled exactly like behttp: both schemes go through downloadContent and
                    // return type 1.
                    if (scheme.compareToIgnoreCase("bedlct" + custom_name) == 0) {
                        // ＜クラウド本棚＞ダウンロードURLを処理
                        return downloadContent(appSetting.app_context, data);
                    }
                    // bestart does no work; type 5 only tells the caller that the app was started
                    // through the startup scheme.
                    if (scheme.compareToIgnoreCase("bestart" + custom_name) == 0) {
                        // 起動URLを処理
                        ProcessStartupResult return_value = new ProcessStartupResult();
                        return_value. type = 5;
                        return_value. data = null;
                        return return_value;
                    }
                }
            }
            // Reached when the Intent was already processed, has no data, or its scheme matches
            // none of the prefixes.
            ProcessStartupResult return_value = new ProcessStartupResult();
            return_value. type = 0;
            return_value. data = null;
            return return_value;
        }
        catch (BookendException be) {
            // BookendExceptions keep their codes; anything else, such as I/O, hashing or parser
            // errors, becomes code 1 with the original exception as cause.
            throw be;
        } catch (Exception e) {
            throw new BookendException(1,
                    "Unknown error: " + e. getMessage(), e);
        }
    }


    // GlobalDownloadIDがなければ、DownloadIDとユーザーIDからDownloadIDを生成します。
    private static void setDownloadID(HashMap<String, String> _params)
            throws BookendException, IOException, NoSuchAlgorithmException {

        AppSetting appSetting = AppSetting.getInstance();
        Preferences prefs = Preferences.getInstance(appSetting.app_context);

        // DownloadIDを正規化
        // GlobalDownloadIDがあればそれを、なければ自前で生成
        String globalDownloadID = _params.get("GlobalDownloadID");
        // A GlobalDownloadID replaces DownloadID unchanged, so it is the same for every user;
        // otherwise the ID is derived per user below.
        if (StringUtil.isNotEmpty(globalDownloadID)) {
            _params.put("DownloadID", globalDownloadID);
        }

        else {
            String downloadId= _params.get("DownloadID");
            if (StringUtil.isEmpty(downloadId)) {
                throw new BookendException(
                        2,
                        "DownloadID is required.");
            }

            // The key is HashUtil.getMD5 over the bytes of DownloadID followed by the stored user
            // ID, encoded with Util.base16enc; for DownloadID A1 and user U9 the hashed text is
            // A1U9, so two users sending the same DownloadID get different keys.
            String genarateDownloadId = Util.base16enc(
                    HashUtil.getMD5((downloadId +prefs.getUserID()).getBytes())
            );
            _params.put("DownloadID", genarateDownloadId);
        }

    }

    /**
     * Only a case-insensitive "true" yields true; null or empty gives _default, and any other
     * text, such as "1" or "yes", gives false.
     */
    private static boolean getBooleanValue(String _value, boolean _default) {

        if (StringUtil. isEmpty(_value)) {
            return _default;
        }

        if (_value.compareToIgnoreCase("true") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Normalises DownloadID, rejects books already stored (101) or needing a newer app (100), then
     * copies the query parameters into a DownloadContentInfo returned as type 1; the download
     * itself is left to the caller.
     */
    private static ProcessStartupResult downloadContent(Context _context, Uri _data)
            throws BookendException, IOException, NoSuchAlgorithmException {
        HashMap<String, String> params = Util.getQueryParameters(_data);

        setDownloadID(params);

        // DownloadIDをキーにしてContentsTableからデータが取れた場合は既にダウンロード済みなのでエラー
        String download_id = params.get("DownloadID");
        // The lookup uses the normalised ID, so it has to follow setDownloadID; a record found
        // means the book is already on the device.
        ContentsRecord item = ContentsTable.selectByDownloadID(_context, download_id);
        if (item != null) {
            throw new BookendException(
                    101,
                    _context.getString(R.string.be_already_downloaded_error));
        }


        // MinClientVerAndroid が指定されていたらクライアントバージョンをチェック
        String minVer= params.get("MinClientVerAndroid");
        if (StringUtil.isNotEmpty(minVer)) {
            // The check runs only when MinClientVerAndroid is present; a negative comparison of
            // the local version against it raises code 100.
            String local_ver = Util.getAppVer(_context);
            // コンテンツのMinClientVerAndroidがローカルのクライアントバージョンより新しい場合エラーとする
            if (Util.compareVersionString(local_ver, minVer) < 0) {
                throw new BookendException(
                        100,
                        _context.getString(R.string.be_app_version_too_old));
            }
        }


        DownloadContentInfo downloadContentInfo
                = new DownloadContentInfo();

        downloadContentInfo. auth_key = params.get("AuthKey");
        downloadContentInfo. auth_key_id = params.get("AuthKeyID");

        downloadContentInfo. download_id = params.get("DownloadID");
        downloadContentInfo. contents_type = params.get("ContentsType");
        downloadContentInfo. contents_url = params.get("ContentsURL");
        downloadContentInfo. thumb_url = params.get("ThumbURL");
        downloadContentInfo. title = params.get("Title");
        downloadContentInfo. author = params.get("Author");
        downloadContentInfo. keywords = params.get("Keywords");
        downloadContentInfo. distributor_name = params.get("DistributorName");
        downloadContentInfo. distributor_url = params.get("DistributorURL");
        downloadContentInfo. site_host = params.get("SiteHost");

        downloadContentInfo. tag = BookendUtil. normalizeTagValue(params.get("Tag"));

        // Missing or non-numeric limits take the fallback passed as the second argument, -1 here;
        // MaxSharedDevice falls back to 2 instead.
        downloadContentInfo. valid_term = Util.parseIntIgnoreException(params.get("ValidTerm"), -1);
        downloadContentInfo. number_of_browsing = Util.parseIntIgnoreException(params.get("NumberOfBrowsing"), -1);
        downloadContentInfo. number_of_printing = Util.parseIntIgnoreException(params.get("NumberOfPrinting"), -1);

        downloadContentInfo. invalid_platform = params.get("InvalidPlatform");
        downloadContentInfo. max_shared_device = Util.parseIntIgnoreException(params.get("MaxSharedDevice"), 2);
        downloadContentInfo. product_id = params.get("ProductID");

        downloadContentInfo. navigate_url = params.get("NavigateURL");
        downloadContentInfo. navigate_message = params.get("NavigateMessage");

        downloadContentInfo. open = getBooleanValue(params.get("Open"), false);
        downloadContentInfo. temporary = getBooleanValue(params.get("Temporary"), false);
        downloadContentInfo. trial = getBooleanValue(params.get("Trial"), false);

        // The flags escalate: Temporary forces Open, and Trial forces both, so Trial=true with
        // Open=false yields open and temporary both true.
        if (downloadContentInfo. temporary) {
            downloadContentInfo. open = true;
        }

        if (downloadContentInfo. trial) {
            downloadContentInfo. open = true;
            downloadContentInfo. temporary = true;
        }

        ProcessStartupResult ret
                = new ProcessStartupResult();

        ret. type = 1;
        ret. data = downloadContentInfo;

        return ret;
    }

    /**
     * Sends the stored user ID and app version back to a return URL taken from the query by
     * opening it with ApiCommon.openURL. It returns type 2 whether or not a URL was opened, and
     * failures are only logged.
     */
    private static ProcessStartupResult returnAppInfo(Context _context, Uri _uri) {

        ProcessStartupResult return_value;

        Preferences prefs = Preferences.getInstance(_context);

        String query = _uri.getQuery()==null?"":_uri.getQuery().trim();
        Logput.v("Query [" + query + "]");

        String user_id = prefs.getUserID();
        String version = Util.getAppVer(_context);

        if (!StringUtil.isEmpty(user_id) && !StringUtil.isEmpty(version)) {

            String question;
            String returl;

            // returlパラメータが指定されているか、してないかで、返却処理が違う。
            if (query.indexOf("?") == -1) {

                // query内で?が未定義の場合、returlパラメータで返却先を指定
                question = "?";
                // With no '?' in the query, returl is read as a normal parameter and the values
                // are added after '?'; the query returl=R gives R?be_user_id=U&be_version=V.
                returl = _uri.getQueryParameter("returl");
            } else {

                // query内ですでに?が定義されているので、&で追加
                question = "&";
                // A '?' means the return URL carries its own query, as in returl=P?a=1&b=2.
                // getQueryParameter would stop at the first '&', so the whole query minus
                // "returl=" is kept, giving P?a=1&b=2, and the values are appended with '&'.
                returl = query.replace("returl=", "");
            }

            // Without a return URL nothing is opened and only a log line is written.
            if (!StringUtil.isEmpty(returl)) {
                // BookendアプリのURLを生成
                returl = returl + question + "be_user_id=" + user_id + "&be_version=" + version;
                // URLにジャンプ ブラウザ表示
                Logput.i("BEINFO URL : " + returl);
                ApiCommon.openURL(_context, returl);
            }else{
                // ログだけ吐いて何も処置しない
                Logput.i("BEINFO ERROR : " + returl);
            }
        } else {
            // ログだけ吐いて何も処置しない
            String err_msg = (String) null+" / be_user_id=" + user_id + " / be_version=" + version;
            Logput.i("BEINFO ERROR : " + err_msg);
        }
        return_value = new ProcessStartupResult();
        return_value. type = 2;
        return_value. data = null;
        return return_value;
    }


    /**
     * No server call happens here: the token_id is required (empty is rejected with code 2) and is
     * only wrapped in a CustomAuthInfo returned as type 3.
     */
    private static ProcessStartupResult cloudLibraryCustomAuth(Context _context, Uri _uri) throws BookendException {

        ProcessStartupResult return_value;

        String tokenID = _uri.getQueryParameter("token_id");
        if (StringUtil. isEmpty(tokenID)) {
            throw new BookendException(2,
                    "token_id is required.");
        }

        CustomAuthInfo customAuthInfo
                = new CustomAuthInfo();
        customAuthInfo. token_id = tokenID;

        return_value = new ProcessStartupResult();
        return_value. type = 3;
        return_value. data = customAuthInfo;

        return return_value;
    }


    /**
     * Returns type 4 at once when the book's file is already on the device. Otherwise, after the
     * shelf checks, it starts the asynchronous sync, download and open chain and returns type 6,
     * with the outcome delivered later through _callback.
     */
    private static ProcessStartupResult openCloudLibraryContent(
            Context			_context,
            Uri				_data, 
            boolean			_authWebsite, 
            Activity		_activity, 
            ApiCallbackInfo	_callback
            )
            throws BookendException, HttpErrorException, IOException, XmlPullParserException {

        AppSetting appSetting = AppSetting. getInstance();

        HashMap<String, String> additionalData = Util. getQueryParameters(_data);

        // パラメータチェック
        checkParametersForOpenCloudLibraryContent(additionalData);

        String downloadID	= additionalData.get("DownloadID");
        String authIDForFile= additionalData.get("AuthID");
        String authName= additionalData.get("AuthName");
        String AuthKey= additionalData.get("AuthKey");
        String AuthKeyID= additionalData.get("AuthKeyID");
        String SiteHost= additionalData.get("SiteHost");

        // 外部サイト認証サーバアクセス
        if (_authWebsite) {
            // The external-site call comes before the local lookup, so even a book already stored
            // is refused with 401 when it fails; other exceptions reach exec and become code 1.
            try {
                AuthWebSite.exec(
                        AuthKey,
                        AuthKeyID,
                        SiteHost,
                        null,
                        downloadID,
                        appSetting. environment, 
                        appSetting. network_setting);
            } catch (ApiErrorException e) {
                Logput. e("AuthWebSite error", e);
                throw new BookendException(
                        401, 
                        "Error: AuthWebSite " + e.toString());
            }
        }

        // DownloadIDでコンテンツ確認
        ContentsRecord contentsRecord = ContentsTable. selectByDownloadID(
                _context, downloadID);
        // A record whose file no longer exists is treated like a missing book and goes down the
        // sync path.
        if (contentsRecord != null
                && FileUtil.isExist(contentsRecord. getFile_path())) {
            // コンテンツが存在する場合は開く
            ContentInfo contentInfo = ApiCommon.getContentInfoFromContentsRecord(contentsRecord);

            ProcessStartupResult return_value = new ProcessStartupResult();
            return_value. type = 4;
            return_value. data = contentInfo;
            return return_value; 
        }

        // Cloud Library認証済みではない
        if (! appSetting. isCloudLibraryRegistered()) {
            // Code 402 means no cloud shelf is registered; the message names the shelf ID title
            // and the AuthID or AuthName chosen by getAuthIdDisplayName.
            String err = _context.getString(
                    R. string.be_contents_not_found_bookshelf,
                    appSetting. getCloudLibraryAuthIdTitle(),
                    getAuthIdDisplayName(authIDForFile, authName));
            throw new BookendException(402, err);
        }

        // 本棚がAPIパラメータと一致しない
        if ( ! ApiCommon. isMatchAuthIdForOpenCloudLibraryContent(authIDForFile)) {
            // Code 403 means a shelf is registered but does not match the AuthID sent in the URL.
            String err = _context.getString(R.string.be_contents_empty_library,
                    appSetting. getCloudLibraryAuthIdTitle(),
                    getAuthIdDisplayName(authIDForFile, authName));
            throw new BookendException(403, err);
        }

        // 本棚がAPIパラメータと一致する
        syncWithCloudLibrary(_context, _activity, downloadID, _callback, 0);

        // Type 6 carries no data and is returned while the tasks are still running; the sync was
        // started with interval 0.
        ProcessStartupResult return_value;
        return_value = new ProcessStartupResult();
        return_value. type = 6;
        return return_value; }

    /**
     * Runs only after a successful cloud download: it reads the record again by DownloadID and
     * starts the viewer task. It reports OK as 0, cancel as 5 and error as 1 with the task's
     * message.
     */
    private static void openContent(
            final Context			_context, 
            final Activity			_activity, 
            final String			_downloadID, 
            final ApiCallbackInfo	_callback) {

        ContentsRecord contentsRecord = ContentsTable. selectByDownloadID(
                _context, _downloadID);
        ContentInfo contentInfo = ApiCommon
                .getContentInfoFromContentsRecord(contentsRecord);

        new StartViewContentTask(
                _activity, 
                contentInfo, 
                new StartViewContentTask. ResultListener() {

                    @Override
                    public void onResult(StartViewContentTask _task,
                                         StartViewContentTask.ResultListener.Type _type, String _message) {

                        switch (_type) {
                            case OK:
                                _callback.callback.onResult(
                                        0, 
                                        null, null, 
                                        _callback. callback_arg);
                                break;

                            case CANCEL:
                                _callback.callback.onResult(
                                        5, 
                                        null, null, 
                                        _callback. callback_arg);
                                break;

                            case ERROR:
                                _callback.callback.onResult(
                                        1, 
                                        _message, null, 
                                        _callback. callback_arg);
                                break;

                            default:
                                break;
                        }
                    }}
        ). executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On success it first reports 406 and then calls openContent, so a successful open produces
     * two callbacks: 406, then 0, 5 or 1. Cancel reports 5 and error reports 1, and either one
     * ends the chain.
     */
    private static void downloadContentFromCloudLibrary(
            final Context			_context, 
            final Activity			_activity, 
            final String			_downloadID, 
            final ApiCallbackInfo	_callback) {

        new DownloadContentFromCloudLibraryTask(
                _activity, _downloadID, 
                new DownloadContentFromCloudLibraryTask. ResultListener() {

                    @Override
                    public void onResult(AsyncTask<Integer, Long, Integer> _task,
                                         DownloadContentFromCloudLibraryTask.ResultListener.Type _type, String _message) {

                        switch (_type) {
                            case OK:
                                _callback.callback.onResult(
                                        DOWNLOAD_FROM_CLOUD_LIBRARY_COMPLETED, 
                                        null, null, 
                                        _callback. callback_arg);
                                openContent(_context, _activity, _downloadID, _callback);
                                break;

                            case CANCEL:
                                _callback.callback.onResult(
                                        5, 
                                        null, null, 
                                        _callback. callback_arg);
                                break;

                            case ERROR:
                                _callback.callback.onResult(
                                        1, 
                                        _message, null, 
                                        _callback. callback_arg);
                                break;

                            default:
                                break;
                        }
                    }
                }
        ).executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR);
    }

    /**
     * First stage of the chain: a successful sync continues to downloadContentFromCloudLibrary,
     * while cancel or error reports 5 or 1 and stops.
     */
    private static void syncWithCloudLibrary(
            final Context			_context, 
            final Activity			_activity, 
            final String			_downloadID, 
            final ApiCallbackInfo	_callback, 
            int						_minSyncCloudLibraryInterval) {

        SyncWithCloudLibraryTask syncWithCloudLibraryTask
                = new SyncWithCloudLibraryTask(
                _activity, 
                new SyncWithCloudLibraryTask. ResultListener() {

                    @Override
                    public void onResult(
                            AsyncTask<Integer, SyncWithCloudLibraryTask.ProgressInfo, Integer> _task,
                            SyncWithCloudLibraryTask.ResultListener.Type _type, String _message
                    ) {
                        switch (_type) {
                            case OK:
                                downloadContentFromCloudLibrary(_context, _activity, _downloadID, _callback);
                                break;

                            case CANCEL:
                                _callback.callback.onResult(
                                        5, 
                                        null, null, 
                                        _callback. callback_arg);
                                break;

                            case ERROR:
                                _callback.callback.onResult(
                                        1, 
                                        _message, null, 
                                        _callback. callback_arg);
                                break;

                            default:
                                break;
                        }
                    }}
        );
        // The interval must be set before the task executes; the thread-pool executor lets the
        // task run alongside other AsyncTasks instead of queueing on the serial executor.
        syncWithCloudLibraryTask. setSyncCloudLibraryInterval(_minSyncCloudLibraryInterval);

        syncWithCloudLibraryTask.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR);
    }


    // 本棚ID表示名を取得
    private static String getAuthIdDisplayName(String authIDForFile, String authName) {

        AppSetting appSetting = AppSetting.getInstance();

        // Auth type 1 shows the AuthID and type 2 the AuthName; any other type returns null.
        int authType = appSetting.getCloudLibraryAuthType();
        switch (authType) {
            case 1:
                return authIDForFile;

            case 2:
                return authName;

            default:
                break;
        }
        return null;
    }


    // 書籍の表示指示URLのパラメータをチェック
    private static void checkParametersForOpenCloudLibraryContent(HashMap<String, String> _additionalData)
            throws BookendException {

        // These checks only test for absent values; the contents are validated later by the server
        // calls.
        if (_additionalData.get("DownloadID") == null) {
            throw new BookendException(
                    2, "DownloadID is required.");
        }

        if (_additionalData.get("AuthID") == null) {
            throw new BookendException(
                    2, "AuthID is required.");
        }

        // Either AuthKey or AuthKeyID is enough; both are passed on to AuthWebSite.exec.
        if (_additionalData.get("AuthKey") == null
                && _additionalData.get("AuthKeyID") == null
        ) {
            throw new BookendException(2,
                    "AuthKey or AuthKeyID is required.");
        }

        if (_additionalData.get("SiteHost") == null) {
            throw new BookendException(2,
                    "SiteHost is required.");
        }
    }


}
