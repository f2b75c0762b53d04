/*
 * Starts custom-auth registration by opening the custom auth URL for the current environment. exec
 * checks the parameter, SDK initialization, auth type 2, online state and that no cloud library is
 * registered, throwing codes 2, 100 and 101. openAuthURL then passes the selected URL to
 * ApiCommon.openURL.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.RegistCustomAuthIDStartParam;

public class BookendRegistCustomAuthIDStartImpl {
    private static void checkParameter(RegistCustomAuthIDStartParam param) throws BookendException {
        if( param == null ) {
            throw new BookendException(2,
                    "Parameter error: param is required.");
        }
    }

    private static void openAuthURL() {
        AppSetting appSetting = AppSetting.getInstance();

        String url = "";

        // Environments 1, 2 and 3 each select their own configured URL. Any other value throws
        // IllegalArgumentException, which exec wraps as code 1.
        switch( appSetting.environment ) {
            case 1:
                url = appSetting.getCloudLibraryCustomAuthUrl();
                break;
            case 2:
                url = appSetting.getCloudLibraryCustomAuthUrlStg();
                break;
            case 3:
                url = appSetting.getCloudLibraryCustomAuthUrlUserStg();
                break;
            default:
                throw new IllegalArgumentException("unknown environment: " + appSetting.environment);
        }

        ApiCommon.openURL(appSetting.app_context, url);
    }

    public static void exec(RegistCustomAuthIDStartParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            if (appSetting.getCloudLibraryAuthType() != 2) {
                throw new BookendException(100,
                        "cloud library auth type is not custom.");
            }

            ApiCommon.checkOnline();

            if( appSetting.isCloudLibraryRegistered() ) {
                throw new BookendException(101,
                        "already registered to cloud library.");
            }

            // Open the custom auth URL for the current environment
            openAuthURL();

        } catch (BookendException e) {
            // Rethrown so codes 2, 100 and 101 keep their values.
            throw e;
        } catch (Exception e) {
            throw new BookendException(1,
                    "Unknown error: " + e.getMessage(), e);
        }
    }
}
