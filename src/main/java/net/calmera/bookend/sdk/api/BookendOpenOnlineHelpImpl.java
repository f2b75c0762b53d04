/*
 * Opens a help page through ApiCommon.openURL after checking the parameter and that the SDK is
 * initialized; when no help_url is given it builds a default address from the environment, the app
 * version and the language.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.OpenOnlineHelpParam;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.Util;

public class BookendOpenOnlineHelpImpl {

    /**
     * モジュールの実行
     *
     * @param param OpenOnlineHelpParam
     * @throws BookendException モジュール内で発生したエラーを通知します
     */
    public static void exec( OpenOnlineHelpParam param ) throws BookendException {

        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            AppSetting setting = AppSetting.getInstance();

            String url = param.help_url;

            //URLが未指定の場合は、デフォルトのTOP 画面を開く
            if( StringUtil.isEmpty( url ) )
            {
                StringBuilder builder = new StringBuilder();

                // Environment 2 selects the -stg host, and every other value selects the default
                // host.
                if(setting.environment == 2 ) {
                    builder.append("http://help-stg.example/support/link.php");
                }else {
                    builder.append("http://help.example/support/link.php");
                }

                String language = Util.getLanguage();

                // The query adds the app version and the language, giving a result of the form
                // "link.php?ver=<version>&locale=<language>"; neither value is URL-encoded here.
                builder.append("?ver=");
                builder.append( Util.getAppVer(setting.app_context) );
                builder.append("&locale=");
                builder.append( language );

                url = builder.toString();
            }

            ApiCommon.openURL( setting.app_context, url);

        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            // SDK ライブラリ内でのエラーが発生した
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    /**
     * Only a null param is rejected, with code 2; an empty help_url is valid and leads to the
     * default page.
     */
    private static void checkParameter(OpenOnlineHelpParam param) throws BookendException
    {
        if( param == null )
            throw new BookendException(2, "Parameter error: param is required.");

    }
}
