/*
 * Initializes the SDK: it checks the InitParam, copies it into the AppSetting singleton, and opens
 * the contents database with that context. It either checks an existing activation or activates
 * the app over the network, then resumes the app, starts a background custom-stamp download, and
 * sends stored annotations and reading logs. setting.init is set to true only after all of these
 * steps have finished without an exception. BookendException passes through unchanged, and any
 * other exception becomes error code 1.
 */
package net.calmera.bookend.sdk.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.api.param.InitParam;
import net.calmera.bookend.sdk.api.param.ResumeAppParam;
import net.calmera.bookend.sdk.asynctask.DownloadCustomStampTask;
import net.calmera.bookend.sdk.db.ContentsDB;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.NetworkUtil;
import net.calmera.bookendlib.Logput;

public class BookendInitAppImpl {

    /**
     * environment must be 1 to 3, owner_id at least 0, app_context non-null and icon_id non-zero;
     * each failure throws code 2 with the offending value in the message.
     */
    private static void checkInitParam(InitParam param) throws BookendException
    {
        if( param == null )
            throw new BookendException(2, "Parameter error: InitParam is required.");

        if( param.environment < 1 || param.environment > 3 )
            throw new BookendException(2, "Parameter error: 'environment' has invalid value: " + param.environment );

        if( param.owner_id < 0 )
            throw new BookendException(2, "Parameter error: 'owner_id' has invalid value: " + param.owner_id );

        if( param.app_context == null )
            throw new BookendException(2, "Parameter error: 'app_context' must be specified." );

        if( param.icon_id == 0 )
            throw new BookendException(2, "Parameter error: 'icon_id' must be specified." );

    }

    /**
     * Overwrites the singleton's fields on every call, so a second InitApp replaces the first
     * configuration; a null network_setting is replaced by the default setting.
     */
    private static void initAppSetting(InitParam param)
    {
        AppSetting setting = AppSetting.getInstance();
        setting.environment = param.environment;
        setting.owner_id = param.owner_id;
        setting.custom_name = param.custom_name;
        setting.network_setting = param.network_setting;
        setting.app_name = param.app_name;
        setting.app_context = param.app_context;
        setting.icon_id = param.icon_id;

        if( setting.network_setting == null )
            setting.network_setting = NetworkSetting.getDefaultSetting();
    }

    /**
     * Offline start-up is allowed: with no connection the check is skipped, and an IOException
     * during the check only sets force_offline, while any other exception reaches exec and is
     * wrapped with code 1.
     */
    static void checkActivation() throws Exception
    {
        AppSetting setting = AppSetting.getInstance();

        Context context = setting.app_context;

        // ネットワークに接続できない場合は、チェックを行わずに処理をすすめる
        if( NetworkUtil.isConnected( context ) == false )
            return;

        try {
            ApiCommon.checkActivateApp(context, setting.environment, setting.network_setting);

        }catch (IOException e ) {
            // ネットワークエラーの場合は、オフライン扱いとする
            Logput.i("checkActivation", e );

            setting.force_offline = true;
        }
    }

    /**
     * First activation needs the network: no connection, or an IOException from the activation
     * call, throws code 4 with a message from the string resources.
     */
    static void activation() throws Exception
    {
        AppSetting setting = AppSetting.getInstance();

        Context context = setting.app_context;

        // ネットワークが接続されていない場合はアクティベーションを失敗させます。
        if( NetworkUtil.isConnected( context ) == false )
            throw new BookendException(4,context.getString(R.string.be_api_error_beinitapp_3));
        
        try {
            ApiCommon.activateApp(context, setting.environment, setting.network_setting);
        }catch (IOException e ) {
            throw new BookendException(4, context.getString(R.string.be_api_error_beinitapp_3), e );
        }
    }

    /**
     * モジュールの実行
     *
     * @param param InitParam
     * @throws BookendException モジュール内で発生したエラーを通知します
     */
    public static void exec( InitParam param ) throws BookendException {

        try {
            checkInitParam(param);
            // The settings must be stored before this point, because the database and the
            // activation steps below read their context and environment from AppSetting rather
            // than from param.
            initAppSetting(param);

            AppSetting setting = AppSetting.getInstance();

            // DBを生成
            ContentsDB.getInstance(setting.app_context);

            // Which of the two paths runs depends only on the activation state read from the app
            // context; an already activated app can proceed offline, but a new one cannot.
            if( BookendUtil.isAppActivated(setting.app_context) )
            {
                // アクティベーションされていたら、CheckActivation を行う
                checkActivation();
            }
            else
            {
                // アクティベーションされていなければ、アクティベーションを行う
                activation();
            }

            ResumeAppParam param_resume = new ResumeAppParam();
            param_resume.activity = param.activity;
            // The caller's activity is passed on to ResumeApp, which runs before the stamp
            // download and the upload of stored data.
            Bookend.ResumeApp(param_resume);

            // カスタムスタンプ情報のダウンロードを行う
            downloadCustomStamps();

            // Activation後、貯まっている追記情報、閲覧ログを送信します
            ApiCommon.sendStoredAnnotAndReadingLog();

            // 成功フラグをセットする
            setting.init = true;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            // SDK ライブラリ内でのエラーが発生した
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    /**
     * The download runs on the AsyncTask thread pool and exec does not wait for it, so InitApp can
     * return before the stamps arrive; nothing is started when pdf_annotation_custom_stamp is
     * false.
     */
    private static void downloadCustomStamps(){
        AppSetting setting = AppSetting.getInstance();
        if( setting.pdf_annotation_custom_stamp ){
            DownloadCustomStampTask task = new DownloadCustomStampTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }
}
