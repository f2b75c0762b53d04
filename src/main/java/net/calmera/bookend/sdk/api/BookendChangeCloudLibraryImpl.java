/*
 * Runs its steps in a fixed order, and each runs only if the one before it completed without an
 * exception.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.ChangeCloudLibraryParam;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.Deactivate;

/**
 * Leaves the current cloud library: deactivates this library ID on the server, wipes the local
 * data and the account, and activates again as a new, unregistered library.
 */
public class BookendChangeCloudLibraryImpl {
    private static void checkParameter(ChangeCloudLibraryParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
    }

    public static void exec(ChangeCloudLibraryParam param) throws BookendException {
        try {
            // Checks run from parameter to initialisation to network, so a null param gives code 2
            // even offline.
            checkParameter(param);
            ApiCommon.checkInitSDK();
            ApiCommon.checkOnline();

            AppSetting appSetting = AppSetting.getInstance();
            Deactivate.Param p = new Deactivate.Param();
            // Read before resetAppData runs, so the server is told the library ID used until now.
            p.libraryID = Preferences.getInstance(appSetting.app_context).getLibraryID();
            Deactivate.exec(p, appSetting.environment, appSetting.network_setting);

            ApiCommon.resetAppData(appSetting.app_context, ApiCommon.ResetType.RESET_FOR_SWITCH);
            // Activation comes last and uses the same environment and network settings as
            // deactivation.
            ApiCommon.activateApp(appSetting.app_context, appSetting.environment, appSetting.network_setting);
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
