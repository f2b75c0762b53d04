/*
 * Checks that starting the SDK with setting 701 on downloads the custom stamp images in the
 * background and records when it did. The test polls for the stored sync date, then counts the
 * image files in the stamp folder.
 */
package net.calmera.bookend.sdk.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;

import net.calmera.bookend.sdk.FilePathManager;
import net.calmera.bookend.sdk.api.SdkTestSupport;
import net.calmera.bookend.sdk.mediaplayer.ViewContentTest;
import net.calmera.bookend.sdk.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With custom PDF stamps on (setting 701), InitApp fetches the stamp images in the background. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCustomStampTaskTest {

    @Test
    public void stampsAreFetchedAtStartAndTheirDateKept() throws Exception {
        // reset clears the DB, settings and preferences left behind by other tests.
        Context app = SdkTestSupport.reset();
        ViewContentTest.start(701, "1");

        Preferences pref = Preferences.getInstance(app);
        // Polls up to 500 times at 20 ms, about 10 seconds, and idles the main looper each round
        // so results posted by the background task are delivered; it stops as soon as the date
        // appears.
        for (int i = 0; i < 500 && pref.getLastSyncDateCustomStamp() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(pref.getLastSyncDateCustomStamp());
        File[] stamps = FilePathManager.getCustomStampImageDir().listFiles();
        // Exactly one stamp image is expected in the folder.
        assertEquals(1, stamps.length);
    }
}
