package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;

/**
 * Runs when the app leaves the front: records now as the last start-up date, after the same
 * clock check as ResumeApp (code 102 when the clock was set back). The activities call it on
 * every pause, also while InitApp is still running, so before init it does nothing rather than
 * fail with code 3 (BookendActivity ends the app on an error here).
 */
public class BookendPauseAppImpl {
    public static void exec() throws BookendException {
        try {
            if (!AppSetting.getInstance().init)
                return;
            BookendResumeAppImpl.stampStartUpDate();
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
