/*
 * Pushes the app's customization values into the Bookend library as a long run of SetSetting
 * calls, then calls InitApp. Each setting is read from CustomAppUtil, resources or preferences and
 * turned into a string. Boolean flags become "1" or "0", and several settings are sent only when
 * their value is non-empty. The calls run in one fixed sequence on the worker thread. The first
 * BookendException stops the rest, including InitApp, and saves its return code and message. The
 * listener then receives the message, and the code can be read through getReturnCode.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.R;
import net.calmera.bookend.sdk.SettingCode;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.api.param.InitParam;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

public class InitAppTask extends AsyncTask<Integer, Integer, InitAppTask.ResultListener.Type> {

    private Activity mActivity;

    private ResultListener mResultListener;
    private String mErrorMessage;
    /**
     * Stays 0 unless a BookendException is caught. Read it with getReturnCode after the listener
     * reports ERROR.
     */
    private int mReturnCode;

    public interface ResultListener {
        enum Type {
            OK,
            ERROR,
        }

        void onResult(InitAppTask task, Type resultType, String errorMessage);
    }

    public InitAppTask(Activity activity, ResultListener resultListener) {
        mActivity = activity;
        mResultListener = resultListener;
    }

    public int getReturnCode(){
        return mReturnCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected ResultListener.Type doInBackground(Integer... params) {
        try {
            initAppSetting();
        }catch (BookendException e ) {
            Logput.e("InitAppTask error", e );
            mReturnCode = e.getReturnCode();
            mErrorMessage = e.getErrorMessage();
            return ResultListener.Type.ERROR;
        }

        return ResultListener.Type.OK;
    }

    // サーバにアクセスする環境の取得
    private int getEnvironment() {
        // Starts at 1. Staging mode gives 2, and customer staging gives 3. Customer staging is
        // checked last, so it wins: if both checks are true, the result is 3.
        int environment = 1;

        if ( Util.isStgMode(mActivity) ) {
            environment = 2;
        }
        if ( Util.isCustomerStgMode(mActivity) ) {
            environment = 3;
        }

        return environment;
    }

    //アプリ設定のSDKへの反映を行う
    private void initAppSetting() throws BookendException {

        // The settings use the application context. The activity itself is passed separately to
        // InitApp at the end.
        Context context = mActivity.getApplicationContext();

        // root化済み端末、エミュレータを利用させないかのフラグをSDKへ渡す
        int prohibitEmulatorAndRootedDevice = CustomAppUtil.getProhibitEmulatorAndRootedDevice(context);
        SetSettingParam setSettingParam = new SetSettingParam(8, prohibitEmulatorAndRootedDevice, context);
        Bookend.SetSetting(setSettingParam);

        // ネットワーク関連の値をカスタマイズ定義から取得して設定
        String networkTimeout = CustomAppUtil.getNetworkTimeout(context);
        // Each of the three network overrides is sent only when its customization string is
        // non-empty. An empty value leaves that setting untouched.
        if(StringUtil.isNotEmpty(networkTimeout)) {
            setSettingParam = new SetSettingParam(SettingCode.NETWORK_TIMEOUT, networkTimeout, context);
            Bookend.SetSetting(setSettingParam);
        }
        String networkRetryCount = CustomAppUtil.getNetworkRetryCount(context);
        if (StringUtil.isNotEmpty(networkRetryCount)) {
            setSettingParam = new SetSettingParam(SettingCode.NETWORK_RETRY_COUNT, networkRetryCount, context);
            Bookend.SetSetting(setSettingParam);
        }
        String networkRetryInterval = CustomAppUtil.getNetworkRetryInterval(context);
        if (StringUtil.isNotEmpty(networkRetryInterval)) {
            setSettingParam = new SetSettingParam(SettingCode.NETWORK_RETRY_WAIT, networkRetryInterval, context);
            Bookend.SetSetting(setSettingParam);
        }

        // カスタムURL認証対応
        String customAuthUrl = context.getString(R.string.custom_auth_url);
        // An empty custom_auth_url gives auth type "1", and any non-empty value gives "2". The
        // three URL settings below are sent either way, even when empty.
        String urlTypeValue = StringUtil.isEmpty(customAuthUrl) ? "1" : "2";
        setSettingParam = new SetSettingParam(SettingCode.CLOUD_LIB_AUTH_TYPE, urlTypeValue, context);
        Bookend.SetSetting(setSettingParam);
        // 本番カスタムURLの設定
        setSettingParam = new SetSettingParam(SettingCode.CLOUD_LIB_AUTH_URL, context.getString(R.string.custom_auth_url), context);
        Bookend.SetSetting(setSettingParam);
        // ステージングカスタムURLの設定
        setSettingParam = new SetSettingParam(SettingCode.CLOUD_LIB_AUTH_URL_STG, context.getString(R.string.custom_auth_url_stg), context);
        Bookend.SetSetting(setSettingParam);
        // カスタマーステージングURLの設定
        setSettingParam = new SetSettingParam(SettingCode.CLOUD_LIB_AUTH_URL_USER_STG, context.getString(R.string.custom_auth_url_customer_stg), context);
        Bookend.SetSetting(setSettingParam);
        // カスタムURLの場合はAuthorization タイトルカスタマイズ対応
        if (StringUtil.isNotEmpty(customAuthUrl)) {
            String authIdLabel = CustomAppUtil.getCustomAuthIdTitle(context);
            if (StringUtil.isNotEmpty(authIdLabel)) {
                setSettingParam = new SetSettingParam(SettingCode.CLOUD_LIB_AUTH_ID_TITLE, authIdLabel, context);
                Bookend.SetSetting(setSettingParam);
            }
        }
        // CloudFrontのFQDNの設定
        String cloudFrontFQDNRel = CustomAppUtil.getCloudFrontFQDN(context);
        setSettingParam = new SetSettingParam(SettingCode.CLOUD_LIB_CLOUD_FRONT_URL, cloudFrontFQDNRel);
        Bookend.SetSetting(setSettingParam);
        String cloudFrontFQDNStg = CustomAppUtil.getCloudFrontFQDNStg(context);
        setSettingParam = new SetSettingParam(SettingCode.CLOUD_LIB_CLOUD_FRONT_URL_STG, cloudFrontFQDNStg);
        Bookend.SetSetting(setSettingParam);

        // インアプリ決済関連
        String licenseKey = CustomAppUtil.getInAppBillingPublicKey(context);
        // Codes 200 and 201 are sent as a pair, "1" first and then the key, and only when the key
        // is non-empty. If the key is empty, neither is sent.
        if (StringUtil.isNotEmpty(licenseKey)) {
            setSettingParam = new SetSettingParam(200, "1", context);
            Bookend.SetSetting(setSettingParam);
            setSettingParam = new SetSettingParam(201, licenseKey, context);
            Bookend.SetSetting(setSettingParam);
        }

        // MCBook自動カラム割り当て
        String columns = CustomAppUtil.getMCBookOptionAutoColumns(context);
        // The column value is sent under code 300 only when it is non-empty.
        if(StringUtil.isNotEmpty(columns)){
            setSettingParam = new SetSettingParam(300, columns, context);
            Bookend.SetSetting(setSettingParam);
        }

        // Epub関連カスタマイズ
        setSettingParam = new SetSettingParam(SettingCode.EPUB_HIDE_PAGE_ON_TOC,
                CustomAppUtil.getEpubHidePageOnToc(context) ? "1" : "0", context);
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.EPUB_HIDE_PAGE_ON_BOOKMARK,
                CustomAppUtil.getEpubHidePageOnBookmark(context) ? "1" : "0", context);
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.EPUB_HIDE_PAGE_ON_SEARCH_RESULT,
                CustomAppUtil.getEpubHidePageOnSearchResult(context) ? "1" : "0", context);
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.EPUB_ENABLE_FREEHAND_DRAWING,
                CustomAppUtil.getEpubEnableFreehandDrawing(context) ? "1" : "0", context);
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.EPUB_ENABLE_TEXT_MARKER,
                CustomAppUtil.getEpubEnableTextMarker(context) ? "1" : "0", context);
        Bookend.SetSetting(setSettingParam);

        // 読書ログカスタマイズ対応
        setSettingParam = new SetSettingParam(SettingCode.READING_LOG,
                CustomAppUtil.hasReadingLogFunc(context) ? "1" : "0", context);
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.READING_LOG_URL,
                CustomAppUtil.getReadingLogUrl(context), context);
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.READING_LOG_URL_STG,
                CustomAppUtil.getReadingLogUrlStg(context), context);
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.READING_LOG_URL_USER_STG,
                CustomAppUtil.getReadingLogUrlCustomerStg(context), context);
        Bookend.SetSetting(setSettingParam);

        //PDFビューア指定カスタマイズ 未指定の場合は設定値のビューアを使用
        int pdfviewer = CustomAppUtil.getPdfViewerType(context);
        // A type of 0 means no override. The stored preference is then sent as DEFAULT_PDF_VIEWER.
        // For example, 0 with a stored preference of 2 sends DEFAULT_PDF_VIEWER "2". Any other
        // type is sent as PDF_VIEWER_TYPE instead, so exactly one of the two codes is set.
        if (pdfviewer == 0) {
            pdfviewer = BookendAppPref.getInstance(context).getDefaultPDFViewer();
            setSettingParam = new SetSettingParam(SettingCode.DEFAULT_PDF_VIEWER, String.valueOf(pdfviewer));
        } else {
            setSettingParam = new SetSettingParam(SettingCode.PDF_VIEWER_TYPE, String.valueOf(pdfviewer));
        }
        Bookend.SetSetting(setSettingParam);

        //PDF注釈の種類とカスタムスタンプ使用有無のカスタマイズ
        int annoType = CustomAppUtil.getPdfAnnotationType(context);
        boolean indicateFreeTextAnnotationCustomStamp = CustomAppUtil.isPdfAnnotationUseCustomStamp(context);
        // The annotation type is sent as its decimal string, and the custom-stamp flag as "1" or
        // "0".
        setSettingParam = new SetSettingParam(SettingCode.PDF_ANNOTATION_TYPE, String.valueOf(annoType));
        Bookend.SetSetting(setSettingParam);
        setSettingParam = new SetSettingParam(SettingCode.PDF_ANNOTATION_CUSTOM_STAMP, indicateFreeTextAnnotationCustomStamp ? "1" : "0");
        Bookend.SetSetting(setSettingParam);

        // ビューアの基本環境の初期化
        InitParam initParam = new InitParam();
        initParam.environment = getEnvironment();
        initParam.owner_id = CustomAppUtil.getOwnerID(context);
        initParam.custom_name = CustomAppUtil.getCustomName(context);
        // Starts from the library's default network setting, then overwrites its three fields with
        // the values from Util.
        initParam.network_setting = NetworkSetting.getDefaultSetting();
        initParam.network_setting.timeout = Util.getNetworkTimeout();
        initParam.network_setting.retry_count = Util.getNetworkRetryCount();
        initParam.network_setting.retry_interval = Util.getNetworkRetryWait();
        initParam.app_name = CustomAppUtil.getAppName(context);
        initParam.app_context = context;
        initParam.activity = mActivity;
        initParam.icon_id = R.drawable.icon;

        // InitApp comes after all the settings, and it is never reached if any earlier SetSetting
        // throws.
        Bookend.InitApp(initParam);
    }


    @Override
    protected void onPostExecute(ResultListener.Type resultType) {
        super.onPostExecute(resultType);

        // Only the message is passed here. On ERROR, a listener needing the numeric code reads
        // task.getReturnCode().
        if ( mResultListener != null ) {
            mResultListener.onResult(this, resultType, mErrorMessage);
        }
    }

}
