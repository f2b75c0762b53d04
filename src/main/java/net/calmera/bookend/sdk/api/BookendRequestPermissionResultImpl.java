package net.calmera.bookend.sdk.api;

import android.content.pm.PackageManager;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.RequestPermissionResultParam;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookendlib.Logput;

/**
 * Takes the answer to the storage permission request that StartViewContent made (request code
 * 16384, code 112) for a content that needs capture blocking. When every permission is granted the
 * suspended StartViewContent runs again on a worker thread (its result goes to its own callback);
 * otherwise a temporary content is deleted, as the Cancel of the explanation dialog does. Other
 * request codes are ignored.
 */
public class BookendRequestPermissionResultImpl {
    static final int REQUEST_CODE_START_VIEW_CONTENT = 16384;

    public static void exec(RequestPermissionResultParam param) throws BookendException {
        try {
            if (param == null)
                throw new BookendException(2, "Parameter error: param is required.");
            ApiCommon.checkInitSDK();

            AppSetting app = AppSetting.getInstance();
            final StartViewContentParam suspended = app.suspended_start_view_param;
            if (param.requestCode != REQUEST_CODE_START_VIEW_CONTENT || suspended == null)
                return;
            app.suspended_start_view_param = null;

            if (isAllGranted(param.grantResults)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bookend.StartViewContent(suspended);
                        } catch (BookendException e) {
                            Logput.e("StartViewContent after permission", e);
                        }
                    }
                }).start();
            } else if (suspended.temporary) {
                ApiCommon.deleteContentFromCloudLibrary(suspended.content_info.download_id);
            }
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    private static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0)
            return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
