package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.GetAuthIDParam;
import net.calmera.bookend.sdk.api.param.GetAuthIDResult;

/**
 * Returns the ID this device is registered to the cloud library with (the mail address, or the
 * custom auth ID). Code 101 means not registered.
 */
public class BookendGetAuthIDImpl {

    public static GetAuthIDResult exec(GetAuthIDParam param) throws BookendException {
        try {
            if (param == null)
                throw new BookendException(2, "Parameter error: param is required.");
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            if (!appSetting.isCloudLibraryRegistered())
                throw new BookendException(101, "cloud library not registered.");
            GetAuthIDResult result = new GetAuthIDResult();
            result.auth_id = appSetting.getCloudLibraryAuthID();
            return result;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
