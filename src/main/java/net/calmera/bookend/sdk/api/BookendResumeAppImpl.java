package net.calmera.bookend.sdk.api;

import android.content.Context;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.ResumeAppParam;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.DeviceUtil;

/**
 * Runs each time the app comes to the front, and from InitApp before init is complete, so it does
 * not call checkInitSDK. It refuses a device that setting 8 prohibits (1 rooted, 2 emulator, 3
 * both; code 101) and a clock set back before the last start-up (code 102), then records now as
 * the last start-up date that the clock checks compare with.
 */
public class BookendResumeAppImpl {
    public static final int RETURN_CODE_PROHIBITED_DEVICE = 101;
    public static final int RETURN_CODE_CLOCK_UNCORRECT = 102;

    public static void exec(ResumeAppParam param) throws BookendException {
        try {
            if (param == null)
                throw new BookendException(2, "Parameter error: param is required.");
            AppSetting appSetting = AppSetting.getInstance();
            Context context = appSetting.app_context;

            int prohibit = appSetting.prohibit_emulator_and_rooted_device;
            if (((prohibit & 1) != 0 && DeviceUtil.isRootDevice(context))
                    || ((prohibit & 2) != 0 && DeviceUtil.isEmulator(context))) {
                throw new BookendException(RETURN_CODE_PROHIBITED_DEVICE, context.getString(R.string.be_prohibited_device_error));
            }

            stampStartUpDate();
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    /**
     * Also used by PauseApp, so the stored date follows the app's use.
     */
    static void stampStartUpDate() throws Exception {
        Context context = AppSetting.getInstance().app_context;
        if (!ApiCommon.checkClockOffline()) {
            throw new BookendException(RETURN_CODE_CLOCK_UNCORRECT, context.getString(R.string.be_clock_check_error));
        }
        Preferences.getInstance(context).setLastStartUpDate(DateUtil.calendarToString(DateUtil.getNowUTC()));
    }
}
