/*
 * Registers the device with the cloud library in one step using a mail address. exec checks the
 * parameter and SDK state, that the shelf auth type is 1 (mail address), that the device is online
 * and not yet registered, and that the address is well formed. It then gets the user ID from the
 * GetUserID server API, switches the SDK to that user with ApiCommon.changeUserID and stores the
 * address as the shelf auth ID. Failures raise a BookendException coded 2 for parameters, 100 for
 * auth type, 101 if already registered, 102 for a bad address, 103 for a server refusal and 1 for
 * anything else.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.RegistAuthIDAtOneTimeParam;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.GetUserID;
import net.calmera.bookend.sdk.util.BookendUtil;

import org.xmlpull.v1.XmlPullParserException;

public class BookendRegistAuthIDAtOneTimeImpl {

    private static void checkParameter(RegistAuthIDAtOneTimeParam _param) throws BookendException {

        if (_param == null) {
            throw new BookendException(2,
                    "Parameter error: param is required.");
        }

        if (_param. mail_address == null) {
            throw new BookendException(2,
                    "Parameter error: mail_address is required.");
        }
    }

    /**
     * Sends the stored library ID and access code with the address and create set to true; a
     * server API error becomes code 103, the PIN error text followed by the server status in
     * parentheses.
     */
    private static String getUserID(RegistAuthIDAtOneTimeParam _param) throws IOException, XmlPullParserException, HttpErrorException, BookendException {

        AppSetting appSetting = AppSetting. getInstance();
        Preferences prefs = Preferences.getInstance(appSetting.app_context);

        GetUserID. Param p = new GetUserID. Param();
        p. libraryID		= prefs. getLibraryID();
        p. accessCode		= prefs. getAccessCode();
        p. mailAddress		= _param. mail_address;
        p. create			= true;

        try{
            GetUserID. Result r = GetUserID.exec(p, appSetting.environment, appSetting. network_setting);

            return r. userID;

        } catch (ApiErrorException e) {
            throw new BookendException(103,
                    appSetting.app_context.getString(R.string.be_pin_false) + " (" + e.getStatus() + ")", e);
        }
    }

    /**
     * The user switch must come before saving the auth ID, so the stored address belongs to the
     * newly selected user.
     */
    public static void exec(RegistAuthIDAtOneTimeParam _param) throws BookendException {

        try {
            // check parameter.
            checkParameter(_param);

            // 初期化されていなければ例外発生
            ApiCommon.checkInitSDK();

            // AppSetting値取得
            AppSetting appSetting = AppSetting. getInstance();

            // ＜コンテンツ配布ファイル＞＜クラウド本棚＞本棚認証方法がメールアドレス以外の場合は例外発生
            if (appSetting. getCloudLibraryAuthType() != 1) {
                throw new BookendException(100,
                        "cloud library auth type is not e-mail address.");
            }

            // 圏外の場合は例外発生
            ApiCommon.checkOnline();

            // ＜コンテンツ配布ファイル＞＜クラウド本棚＞既に本棚認証済みの場合は例外発生
            if (appSetting. isCloudLibraryRegistered()) {
                throw new BookendException(101,
                        "already registered to cloud library.");
            }

            // メールアドレスチェック
            if ( ! BookendUtil.checkMailAddress(_param.mail_address)) {
                throw new BookendException(102, 
                        appSetting.app_context.getString(R.string.be_mailaddress_false));
            }

            // ＜クラウド本棚＞ユーザーID取得
            String userID = getUserID(_param);

            // ＜クラウド本棚＞クラウド本棚情報(ユーザーIDや本棚ID)を切替える
            ApiCommon. changeUserID(userID);

            // ＜クラウド本棚＞本棚IDを保存する(本棚ID=入力されたメールアドレス)
            appSetting. setCloudLibraryAuthID(_param. mail_address);

        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1,
                    "Unknown error: " + e.getMessage(), e);
        }
    }
}
