/*
 * Finishes custom-auth registration by exchanging a token for a user identity, and reports the
 * outcome through the caller's ApiCallbackInfo instead of a return value. exec validates the
 * parameter, requires auth type 2 and online state, then sends the owner ID and token to
 * UseCustomAuthToken. If no cloud library is registered, the returned auth ID, display name and
 * user ID are stored and the OK callback fires. If one is registered with the same user ID, code
 * 102 is reported. If the user ID differs, a confirmation dialog is shown and the callback waits
 * for the user's choice; confirming leaves the current library and stores the new identity.
 */
package net.calmera.bookend.sdk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.IOException;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.ApiCallbackInfo;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.ChangeCloudLibraryParam;
import net.calmera.bookend.sdk.api.param.RegistCustomAuthIDEndParam;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.UseCustomAuthToken;

import org.xmlpull.v1.XmlPullParserException;

public class BookendRegistCustomAuthIDEndImpl {

    /**
     * These codes are delivered through ApiCallbackInfo.callCallback, not thrown.
     */
    public static final int RETURN_CODE_NOT_CUSTOM_AUTH = 100;
    public static final int RETURN_CODE_SAME_USER_ID = 102;
    public static final int RETURN_CODE_INVALID_TOKEN = 103;

    /**
     * All five checks throw code 2. They run before the try in exec, so these errors reach the
     * caller as exceptions rather than through the callback.
     */
    private static void checkParameter(RegistCustomAuthIDEndParam param) throws BookendException {
        if( param == null ) {
            throw new BookendException(2,
                    "Parameter error: param is required.");
        }
        if( param.info == null ) {
            throw new BookendException(2,
                    "Parameter error: info is required.");
        }
        if( param.info.token_id == null ) {
            throw new BookendException(2,
                    "Parameter error: info.token_id is required.");
        }
        if( param.activity == null ) {
            throw new BookendException(2,
                    "Parameter error: activity is required.");
        }
        if( param.api_callback_info == null ) {
            throw new BookendException(2,
                    "Parameter error: api_callback_info is required.");
        }
    }

    /**
     * Returns the whole response. exec and the dialog use its userID, authID and authName.
     */
    private static UseCustomAuthToken.Response getUserIDFromToken(String token_id)
            throws IOException, ApiErrorException, XmlPullParserException, HttpErrorException {

        AppSetting appSetting = AppSetting.getInstance();
        UseCustomAuthToken.Param p = new UseCustomAuthToken.Param();
        p.ownerID  = appSetting.owner_id;
        p.token = token_id;

        return UseCustomAuthToken.exec(p, appSetting.environment, appSetting.network_setting);
    }

    /**
     * Builds a two-button dialog whose title and message come from string resources, with the
     * message filled in from response.authName. Each button press runs exactly one callback: OK,
     * error or cancel.
     */
    private static void showSwitchCloudLibraryDialog(Activity activity, final UseCustomAuthToken.Response response, final ApiCallbackInfo api_callback_info) {

        AppSetting appSetting = AppSetting.getInstance();

        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(
                appSetting.app_context.getString(R.string.be_check_switch_cloud_library_title));
        alert.setMessage(
                appSetting.app_context.getString(R.string.be_check_switch_cloud_library_message,
                        response.authName));

        alert.setPositiveButton(appSetting.app_context.getString(R.string.be_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before switching. Any Throwable from the switch,
                        // including from ChangeCloudLibrary, goes to the error callback, so
                        // callCallbackOK is reached only after the whole switch succeeds.
                        try {
                            dialog.dismiss();

                            switchToOtherClientLibrary(response);

                            api_callback_info.callCallbackOK();
                        } catch (Throwable e) {
                            api_callback_info.callCallbackErrorWithThrowable(e);
                        }
                    }
                }
        );

        alert.setNegativeButton(appSetting.app_context.getString(R.string.be_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        api_callback_info.callCallbackCancel();
                    }
                });

        // Back presses and outside touches cannot dismiss the dialog, so a callback fires only
        // from one of the two buttons.
        alert.setCancelable(false);
        // create() and show() are posted to the activity's main looper, so they run on the main
        // thread whatever thread exec was called from.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alert.create().show();
            }
        });
    }

    /**
     * Calls ChangeCloudLibrary with a default ChangeCloudLibraryParam first. It then performs the
     * same three stores as the unregistered branch of exec, in the same order. Any exception
     * propagates to the OK button handler.
     */
    private static void switchToOtherClientLibrary(UseCustomAuthToken.Response response) throws Exception {

        // Leave the current cloud library first
        ChangeCloudLibraryParam param = new ChangeCloudLibraryParam();
        Bookend.ChangeCloudLibrary(param);

        AppSetting appSetting = AppSetting.getInstance();

        // Register the user obtained from the token
        appSetting.setCloudLibraryAuthID(response.authID);
        appSetting.setCloudLibraryCustomAuthIdDispName(response.authName);
        ApiCommon.changeUserID(response.userID);
    }

    /**
     * Callers learn the outcome only through param.api_callback_info. The exception is a parameter
     * error, which is thrown before the try.
     */
    public static void exec(RegistCustomAuthIDEndParam param) throws BookendException {
        checkParameter(param);
        try {
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            // An app that does not use custom auth gets code 100 through the callback, and exec
            // returns without contacting the server.
            if( appSetting.getCloudLibraryAuthType() != 2 ) {
                param.api_callback_info.callCallback(
                        BookendRegistCustomAuthIDEndImpl.RETURN_CODE_NOT_CUSTOM_AUTH,
                        "This app is not using custom auth.");
                return;
            }

            ApiCommon.checkOnline();

            UseCustomAuthToken.Response response;
            // The token is redeemed before the registration state is checked, so an invalid token
            // yields code 103 even for a user who is already registered.
            response = getUserIDFromToken(param.info.token_id);

            if( appSetting.isCloudLibraryRegistered() ) {
                Preferences pref = Preferences.getInstance(appSetting.app_context);
                // compareTo returning 0 means the stored user ID and the token's user ID are equal
                // strings. In that case nothing is changed.
                if( pref.getUserID().compareTo(response.userID) == 0 ) {
                    param.api_callback_info.callCallback(
                            BookendRegistCustomAuthIDEndImpl.RETURN_CODE_SAME_USER_ID,
                            "Same UserID.");
                } else {
                    // Ask the user whether to switch to the other cloud library
                    showSwitchCloudLibraryDialog(param.activity, response, param.api_callback_info);
                    // Returns without a callback; one of the dialog's buttons delivers it later.
                    return;
                }
            } else {

                // For a first registration the identity is stored directly, with no dialog.
                appSetting.setCloudLibraryAuthID(response.authID);
                appSetting.setCloudLibraryCustomAuthIdDispName(response.authName);
                ApiCommon.changeUserID(response.userID);

                param.api_callback_info.callCallbackOK();
            }

        } catch (ApiErrorException e) {
            // Status 47020 from the token call maps to code 103 with a localized message. Any
            // other server status goes to the error callback.
            if (e.getStatus() == 47020) {
                param.api_callback_info.callCallback(
                        BookendRegistCustomAuthIDEndImpl.RETURN_CODE_INVALID_TOKEN,
                        AppSetting.getInstance().app_context.getString(R.string.be_invalid_token));
            } else {
                param.api_callback_info.callCallbackErrorWithThrowable(e);
            }
        } catch (Exception e) {
            param.api_callback_info.callCallbackErrorWithThrowable(e);
        }
    }
}
