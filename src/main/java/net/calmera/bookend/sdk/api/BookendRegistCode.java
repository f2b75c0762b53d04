/*
 * Registers a redeem code for the current user and returns the subscription it grants. exec checks
 * the parameter, SDK initialization and online state, then calls registCode. registCode builds a
 * RegistRedeemCode request from the library ID, user ID and access code held in Preferences, plus
 * the caller's code and name. A successful response's type and subscriptionName are copied into a
 * RegistCodeResult. Four known server statuses become BookendException with the public return
 * codes and a localized message; all other failures end up as code 1.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.RegistCodeParam;
import net.calmera.bookend.sdk.api.data.RegistCodeResult;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.RegistRedeemCode;
import net.calmera.bookend.sdk.util.StringUtil;

import org.json.JSONException;

public class BookendRegistCode {

    /**
     * The four codes carried by BookendException from registCode. Each one matches a single server
     * status in the switch there.
     */
    public static final int RETURN_CODE_REGIST_CODE_INVALID_CODE = 100;
    public static final int RETURN_CODE_REGIST_CODE_ALREADY_REGISTERED = 101;
    public static final int RETURN_CODE_REGIST_CODE_REQUIRE_CLOUD_LIBRARY = 102;
    public static final int RETURN_CODE_REGIST_CODE_NUMBER_OF_LIMIT_EXCEED = 103;

    /**
     * Returns the result of registCode directly. BookendExceptions pass through unchanged; any
     * other exception becomes code 1, with the original kept as the cause.
     */
    public static RegistCodeResult exec(RegistCodeParam param) throws BookendException {

        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();
            ApiCommon.checkOnline();

            RegistCodeResult ret = registCode(param);
            return ret;

        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1,
                    "Unknown error: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the null-only checks in the sibling classes, code and name are tested with
     * StringUtil.isEmpty. Each failure throws code 2.
     */
    static void checkParameter(RegistCodeParam param) throws BookendException {
        if( param == null ) {
            throw new BookendException(2,
                    "Parameter error: param is required.");
        }
        if( StringUtil.isEmpty(param.code) ) {
            throw new BookendException(2,
                    "Parameter error: param.code is required.");
        }
        if( StringUtil.isEmpty(param.name) ) {
            throw new BookendException(2,
                    "Parameter error: param.name is required.");
        }
    }

    static RegistCodeResult registCode(RegistCodeParam param)
            throws ApiErrorException, IOException, HttpErrorException, JSONException, BookendException {

        AppSetting appSetting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(appSetting.app_context);
        // The credentials come from Preferences, not from the param. Only code and name are
        // supplied by the caller.
        RegistRedeemCode.Param p = new RegistRedeemCode.Param();
        p.libraryID = pref.getLibraryID();
        p.userID = pref.getUserID();
        p.accessCode = pref.getAccessCode();
        p.code = param.code;
        p.name = param.name;

        try {
            RegistRedeemCode.Response response =
                    RegistRedeemCode.exec(p, appSetting.environment, appSetting.network_setting);

            RegistCodeResult result = new RegistCodeResult();
            result.type = response.type;
            result.subscriptionName = response.subscriptionName;

            return result;

        } catch ( ApiErrorException e ) {
            // This suffix is added to every mapped message. For example, status 8001 gives the
            // localized invalid-code text followed by "(Status:8001)".
            String errorMessage = "(Status:" + e.getStatus() + ")";
            switch( e.getStatus() ) {
                // Status 1 maps to code 102, REQUIRE_CLOUD_LIBRARY.
                case 1:
                    throw new BookendException(RETURN_CODE_REGIST_CODE_REQUIRE_CLOUD_LIBRARY,
                            appSetting.app_context.getString(R.string.be_redeem_register_1) + errorMessage);
                // Status 8006 maps to code 101, ALREADY_REGISTERED.
                case 8006:
                    throw new BookendException(RETURN_CODE_REGIST_CODE_ALREADY_REGISTERED,
                            appSetting.app_context.getString(R.string.be_redeem_register_5006) + errorMessage);
                case 8001:
                    throw new BookendException(RETURN_CODE_REGIST_CODE_INVALID_CODE,
                            appSetting.app_context.getString(R.string.be_redeem_register_8001) + errorMessage);
                // Status 8002 maps to code 103, NUMBER_OF_LIMIT_EXCEED.
                case 8002:
                    throw new BookendException(RETURN_CODE_REGIST_CODE_NUMBER_OF_LIMIT_EXCEED,
                            appSetting.app_context.getString(R.string.be_redeem_register_8002) + errorMessage);
                // Unmapped statuses are rethrown as ApiErrorException. exec then wraps them as
                // code 1, "Unknown error".
                default:
                    throw e;
            }
        }
    }
}
