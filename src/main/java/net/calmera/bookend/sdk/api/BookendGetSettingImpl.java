/*
 * Looks up a single setting value by its numeric code and returns it as a string inside a Setting
 * object. Values held in memory by the AppSetting singleton are turned into text, while values the
 * app stores itself are read from Preferences through the parameter's context. Booleans become "1"
 * or "0", and the proxy codes are refused with error code 2. It does not call
 * ApiCommon.checkInitSDK, so it can run before InitApp has finished, for example to read INIT_APP.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.SettingCode;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.Setting;
import net.calmera.bookend.sdk.api.param.GetSettingParam;
import net.calmera.bookend.sdk.prefs.Preferences;

public class BookendGetSettingImpl {

    /**
     * モジュールの実行
     *
     * @param param GetSettingParam
     * @return A setting value.
     * @throws BookendException モジュール内で発生したエラーを通知します
     */
    public static Setting exec( GetSettingParam param ) throws BookendException {

        try {
            checkInitParam(param);

            // The Setting is created with the requested code before the switch, so a code that
            // matches no case still returns a Setting, with its value left as the constructor set
            // it.
            Setting setting = new Setting(param.code);

            // Bookendライブラリの内部設定取得
            AppSetting bookendSetting = AppSetting.getInstance();

            // アプリ側から独自に設定している内容を取得する
            Preferences prefs = Preferences.getInstance(param.app_context);
            switch( param.code ) {
                case SettingCode.INIT_APP:
                    setting.value = boolToString(bookendSetting.init);
                    break;
                    
                case SettingCode.ENVIEONMENT:
                    // These reads go through String.valueOf, whereas the Preferences and getter
                    // cases return their value as is, so a missing value can come back as null
                    // there.
                    setting.value = String.valueOf(bookendSetting.environment);
                    break;
                    
                case SettingCode.OWNER_ID:
                    setting.value = String.valueOf(bookendSetting.owner_id);
                    break;
                    
                case SettingCode.CUSTOM_NAME:
                    setting.value = String.valueOf(bookendSetting.custom_name);
                    break;
                    
                case SettingCode.LIBRARY_ID:
                    // Preferences is built from param.app_context, which checkInitParam fills from
                    // AppSetting only when the caller passed null.
                    setting.value = prefs.getLibraryID();
                    break;

                case SettingCode.USER_ID:
                    setting.value = prefs.getUserID();
                    break;

                case SettingCode.ACCESS_CODE:
                    setting.value = prefs.getAccessCode();
                    break;

                case 8:
                    setting.value = String.valueOf(bookendSetting.prohibit_emulator_and_rooted_device);
                    break;

                case SettingCode.PDF_VIEWER_TYPE:
                    setting.value = String.valueOf(bookendSetting.pdf_viewer_type);
                    break;

                case SettingCode.PDF_ANNOTATION_TYPE:
                    setting.value = String.valueOf(bookendSetting.pdf_annotation_type);
                    break;

                case SettingCode.PUSH_TOKEN:
                    setting.value = prefs.getGcmPushToken();
                    break;

                case SettingCode.VIEW_CONTENT:
                    // The viewing flag is turned into "1" or "0" here directly, so it is never
                    // null, unlike the boolToString cases.
                    setting.value = String.valueOf( bookendSetting.view_content_info.viewing ? 1 : 0 );
                    break;

                case SettingCode.MCBOOK_AUTO_COLUMUNS:
                    setting.value = boolToString(bookendSetting.mcbook.auto_columns);
                    break;

                case 200:
                    setting.value = boolToString(bookendSetting.billing.enable);
                    break;

                case 201:
                    setting.value = bookendSetting.billing.public_key;
                    break;
                    
                case SettingCode.READING_LOG:
                    setting.value = boolToString(bookendSetting.reading_log.enable);
                    break;

                case SettingCode.READING_LOG_ON:
                    setting.value = boolToString(prefs.getReadingLog());
                    break;

                case SettingCode.READING_LOG_URL:
                    setting.value = bookendSetting.reading_log.url_send_reading_log;
                    break;

                case SettingCode.READING_LOG_URL_STG:
                    setting.value = bookendSetting.reading_log.url_send_reading_log_stg;
                    break;

                case SettingCode.READING_LOG_URL_USER_STG:
                    setting.value = bookendSetting.reading_log.url_send_reading_log_user_stg;
                    break;
                    
                case SettingCode.NETWORK_TIMEOUT:
                    setting.value = String.valueOf(bookendSetting.network_setting.timeout);
                    break;

                case SettingCode.NETWORK_RETRY_COUNT:
                    setting.value = String.valueOf(bookendSetting.network_setting.retry_count);
                    break;

                case SettingCode.NETWORK_RETRY_WAIT:
                    setting.value = String.valueOf(bookendSetting.network_setting.retry_interval);
                    break;

                // All five proxy codes are refused with parameter error code 2 instead of
                // returning a value.
                case SettingCode.PROXY_SERVER_TYPE:
                case SettingCode.PROXY_SERVER_HOST:
                case SettingCode.PROXY_SERVER_PORT:
                case SettingCode.PROXY_SERVER_AUTH_USERNAME:
                case SettingCode.PROXY_SERVER_AUTH_PASSWORD:
                    throw new BookendException(2, "unsupported setting.");

                case SettingCode.CLOUD_LIB_AUTH_TYPE:
                    setting.value = String.valueOf( bookendSetting.getCloudLibraryAuthType() );
                    break;

                case SettingCode.CLOUD_LIB_REGISTERED:
                    setting.value = boolToString( bookendSetting.isCloudLibraryRegistered() );
                    break;

                case SettingCode.CLOUD_LIB_AUTH_ID:
                    setting.value = bookendSetting.getCloudLibraryAuthID();
                    break;

                case SettingCode.CLOUD_LIB_AUTH_ID_DISP_NAME:
                    setting.value = bookendSetting.getCloudLibraryCustomAuthIdDispName();
                    break;

                case SettingCode.CLOUD_LIB_AUTH_URL:
                    setting.value = bookendSetting.getCloudLibraryCustomAuthUrl();
                    break;

                case SettingCode.CLOUD_LIB_AUTH_URL_STG:
                    setting.value = bookendSetting.getCloudLibraryCustomAuthUrlStg();
                    break;

                case SettingCode.CLOUD_LIB_AUTH_URL_USER_STG:
                    setting.value = bookendSetting.getCloudLibraryCustomAuthUrlUserStg();
                    break;

                case SettingCode.CLOUD_LIB_AUTH_ID_TITLE:
                    setting.value = bookendSetting.getCloudLibraryAuthIdTitle();
                    break;

                case SettingCode.CLOUD_LIB_CLOUD_FRONT_URL:
                    setting.value = bookendSetting.getCloudLibraryCloudFrontFQDN();
                    break;

                case SettingCode.CLOUD_LIB_CLOUD_FRONT_URL_STG:
                    setting.value = bookendSetting.getCloudLibraryCloudFrontFQDNStg();
                    break;

                case SettingCode.CLOUD_LIB_ENABLE_DELETE_CONTENT:
                    setting.value = boolToString( bookendSetting.isCloudLibraryEnableDeleteContent() );
                    break;
            }

            return setting;

        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            // SDK ライブラリ内でのエラーが発生した
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }


    /**
     * Requires a param and a code greater than 0, failing with code 2 otherwise, and when
     * app_context is null it writes AppSetting's stored context back into the caller's param
     * object.
     */
    private static void checkInitParam(GetSettingParam param) throws BookendException
    {
        if( param == null )
            throw new BookendException(2, "Parameter error: InitParam is required.");

        if( param.code <= 0 )
            throw new BookendException(2, "Parameter error: invalid code value.");

        // app_context に何故か設定されていない場合は、既に AppSetting に登録されている値を使用する
        if( param.app_context == null )
            param.app_context = AppSetting.getInstance().app_context;
    }

    /**
     * Takes a boxed Boolean so that an unset value comes back as null instead of failing on
     * unboxing; true becomes "1" and false becomes "0".
     */
    private static String boolToString( Boolean value )
    {
        if( value == null )
            return null;

        return value ? "1" : "0";
    }
}
