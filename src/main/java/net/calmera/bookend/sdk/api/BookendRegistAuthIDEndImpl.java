/*
 * Completes cloud library registration with a PIN. exec repeats the guard sequence of the one-step
 * mail registration: parameters, SDK initialisation, auth type 1, online, and not yet registered.
 * It validates the PIN locally and sends the PIN, check code and owner ID to the BookendPIN2
 * server API. It then switches to the returned user ID and saves the temporary e-mail held by
 * AppSetting as the shelf auth ID. Failures are coded 2 for parameters, 100 for auth type, 101 if
 * already registered, 102 for a bad PIN, 103 for a server refusal and 1 for anything else.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.RegistAuthIDEndParam;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.BookendPIN2;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.sdk.util.StringUtil;

import org.xmlpull.v1.XmlPullParserException;

public class BookendRegistAuthIDEndImpl {

    /**
     * Only null is rejected here, with code 2; the PIN's format is checked later by checkPINCode.
     */
    private static void checkParameter(RegistAuthIDEndParam _param) throws BookendException {

        if (_param == null) {
            throw new BookendException(2, "Parameter error: param is required.");
        }

        if (_param. check_code == null) {
            throw new BookendException(2, "Parameter error: check_code is required.");
        }

        if (_param. pin_code == null) {
            throw new BookendException(2, "Parameter error: pin_code is required.");
        }
    }

    /**
     * The PIN must be an integer, at most 5 characters long, and pass BookendUtil.check_pin,
     * tested in that order. For example, 123456 fails on length before check_pin runs, and every
     * failure gives code 102 with the same message.
     */
    private static void checkPINCode(String _pin) throws BookendException {
        AppSetting appSetting = AppSetting. getInstance();
        if ( ! StringUtil.isInteger(_pin)) {
            throw new BookendException(102,
                    appSetting.app_context.getString(R.string.be_pin_false));
        }
        if (_pin.length() > 5) {
            throw new BookendException(102, 
                    appSetting.app_context.getString(R.string.be_pin_false));
        }
        if ( ! BookendUtil.check_pin(_pin)) {
            throw new BookendException(102, 
                    appSetting.app_context.getString(R.string.be_pin_false));
        }
    }

    /**
     * Returns the user ID from the server response; a server API error becomes code 103 with the
     * status appended.
     */
    private static String bookendPin(RegistAuthIDEndParam _param) throws IOException, XmlPullParserException, HttpErrorException, BookendException {

        AppSetting appSetting = AppSetting. getInstance();

        BookendPIN2. Param p = new BookendPIN2. Param();

        p. pin			= _param. pin_code;
        p. checkCode	= _param. check_code;
        p. ownerID		= appSetting. owner_id;

        try{
            BookendPIN2.Response r
                    = BookendPIN2.exec(p, appSetting. environment, appSetting. network_setting);
            return r. userID;

        } catch (ApiErrorException e) {
            throw new BookendException(103,
                    appSetting.app_context.getString(R.string.be_pin_false) + " (" + e.getStatus() + ")", e);
        }
    }

    /**
     * The saved auth ID comes from getCloudLibraryTempEmail, not from the parameter, so it is
     * whatever address AppSetting holds as the temporary e-mail when the PIN is confirmed.
     */
    public static void exec(RegistAuthIDEndParam _param) throws BookendException {

        try {

            // パラメータチェック
            checkParameter(_param);

            // 初期化されていなければ例外発生
            ApiCommon. checkInitSDK();

            AppSetting appSetting = AppSetting. getInstance();

            // ＜クラウド本棚＞-＜コンテンツ配布ファイル＞本棚認証方法がメールアドレス以外の場合は例外発生
            if (appSetting. getCloudLibraryAuthType() != 1) {
                throw new BookendException(100,
                        "cloud library auth type is not e-mail address.");
            }

            // 圏外の場合は例外発生
            ApiCommon. checkOnline();

            // ＜クラウド本棚＞-＜コンテンツ配布ファイル＞既に本棚認証済みの場合は例外発生
            if (appSetting. isCloudLibraryRegistered()) {
                throw new BookendException(101,
                        "already registered to cloud library.");
            }

            // PIN入力チェック
            checkPINCode(_param. pin_code);

            // PINサーバに送信
            String userID = bookendPin(_param);

            // ＜コンテンツ配布ファイル＞＜クラウド本棚＞クラウド本棚情報(ユーザーIDや本棚ID)を切替える
            ApiCommon. changeUserID(userID);

            // ＜コンテンツ配布ファイル＞本棚IDを保存する(本棚ID=メールアドレス)
            appSetting. setCloudLibraryAuthID(appSetting.getCloudLibraryTempEmail());

        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1,
                    "Unknown error: " + e.getMessage(), e);
        }
    }
}
