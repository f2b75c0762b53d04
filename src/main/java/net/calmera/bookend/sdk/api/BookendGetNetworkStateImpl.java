package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.util.NetworkUtil;

/**
 * Returns 100 when the device is online, 101 when it is not or when init found the server
 * unreachable (force_offline).
 */
public class BookendGetNetworkStateImpl {
    public static final int STATE_ONLINE = 100;
    public static final int STATE_OFFLINE = 101;

    public static int exec() throws BookendException {
        try {
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            if (appSetting.force_offline || !NetworkUtil.isConnected(appSetting.app_context)) {
                return STATE_OFFLINE;
            }
            return STATE_ONLINE;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
