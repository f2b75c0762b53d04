/*
 * Starts registration of an e-mail address with the cloud library and returns a server check code
 * to the caller. exec runs its checks in a fixed order: parameter, SDK initialization, auth type
 * 1, online state, not yet registered, and address format. It then calls registMailAddress, which
 * tries RegistMailAddress2 and falls back to BookendMail only when the server returns status
 * 71001. Once a code is obtained, the address is stored as the temporary e-mail in AppSetting and
 * the code is returned in a version 1 RegistAuthIDStartResult.
 */
package net.calmera.bookend.sdk.api;

import java.io.IOException;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.RegistAuthIDStartParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDStartResult;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.BookendMail;
import net.calmera.bookend.sdk.server.api.RegistMailAddress2;
import net.calmera.bookend.sdk.util.BookendUtil;

import org.xmlpull.v1.XmlPullParserException;

public class BookendRegistAuthIDStartImpl {
    /**
     * Throws code 2 for a null param or a null mail_address. The address format is checked later
     * in exec, after the SDK, online and registration checks.
     */
    private static void checkParameter(RegistAuthIDStartParam param) throws BookendException {
        if( param == null ) {
            throw new BookendException(2,
                    "Parameter error: param is required.");
        }
        if( param.mail_address == null ) {
            throw new BookendException(2,
                    "Parameter error: mail_address is required.");
        }
    }

    /**
     * Returns the check code from whichever server call succeeds. Any server status other than
     * 71001 propagates unchanged, and exec wraps it as code 1.
     */
    private static String registMailAddress(RegistAuthIDStartParam param)
            throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
        AppSetting appSetting = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(appSetting.app_context);

        String checkCode;
        try {
            // The user ID is read from Preferences, and the owner, environment and network
            // settings come from the AppSetting singleton. The false flag is passed through as
            // given.
            RegistMailAddress2.Response response =
                    RegistMailAddress2.exec(pref.getUserID(), param.mail_address, false,
                            appSetting.owner_id, appSetting.environment, appSetting.network_setting);
            checkCode = response.checkCode;
        } catch( ApiErrorException e ) {
            if( e.getStatus() == 71001 ) {
                // Mail address already in use: fall back to BookendMail
                BookendMail.Response response =
                        BookendMail.exec(param.mail_address, true, appSetting.owner_id, appSetting.environment, appSetting.network_setting);
                checkCode = response.checkCode;
            }
            else {
                // Other server errors leave this method as ApiErrorException. The generic catch in
                // exec turns them into "Unknown error" with code 1.
                throw e;
            }
        }

        return checkCode;
    }

    public static RegistAuthIDStartResult exec(RegistAuthIDStartParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            // Only auth type 1 is accepted here. Any other type fails with code 100 before the
            // online check.
            if (appSetting.getCloudLibraryAuthType() != 1) {
                throw new BookendException(100,
                        "cloud library auth type is not e-mail address.");
            }

            ApiCommon.checkOnline();

            if( appSetting.isCloudLibraryRegistered() ) {
                throw new BookendException(101,
                        "already registered to cloud library.");
            }

            // When several problems are present, the earlier check's error is reported. An invalid
            // address with no network therefore does not produce code 102.
            if( !BookendUtil.checkMailAddress(param.mail_address) ) {
                throw new BookendException(102,
                        appSetting.app_context.getString(R.string.be_mailaddress_false));
            }

            String checkCode = registMailAddress(param);
            // Runs only after a check code has been received. If the server call fails, the stored
            // temporary e-mail is not touched.
            appSetting.setCloudLibraryTempEmail(param.mail_address);

            RegistAuthIDStartResult result = new RegistAuthIDStartResult();
            result.version = 1;
            result.check_code = checkCode;
            return result;

        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1,
                    "Unknown error: " + e.getMessage(), e);
        }
    }
}
