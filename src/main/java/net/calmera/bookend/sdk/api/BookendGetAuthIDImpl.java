package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.GetAuthIDParam;

/**
 * Returns the ID this device is registered to the cloud library with (the mail address, or the
 * custom auth ID). Code 101 means not registered.
 */
public class BookendGetAuthIDImpl {

    public static class Result {
        public int version = 1;
        public String auth_id;
    }

    public static Result exec(GetAuthIDParam param) throws BookendException {
        try {
            if (param == null)
                throw new BookendException(2, "Parameter error: param is required.");
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            if (!appSetting.isCloudLibraryRegistered())
                throw new BookendException(101, "cloud library not registered.");
            Result result = new Result();
            result.auth_id = appSetting.getCloudLibraryAuthID();
            return result;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
