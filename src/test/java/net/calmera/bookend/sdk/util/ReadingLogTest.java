package net.calmera.bookend.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.SdkTestSupport;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.sdk.mediaplayer.ViewContentTest;
import net.calmera.bookend.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reading log of a book read in the EPUB viewer: StopViewContent takes the viewer's log, keeps
 * it and sends it to the reading-log URL of the settings (the stand-in server); offline it waits
 * for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingLogTest {

    @Test
    public void logIsTakenOnlyWithConsentAndSentOnceOnline() throws Exception {
        Application app = (Application) SdkTestSupport.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewContentTest.start(400, "1", 401, "0", 406, StubServer.BASE + "/BookEnd/SendReadingLog");
        File epub = new File(app.getFilesDir(), "dl-log");
        FileUtil.write(epub, new byte[] {'P', 'K'});
        ContentInfo info = ViewContentTest.addContent("dl-log", 6, epub, ViewContentTest.UNLIMITED);

        // without the user's consent (setting 401) the log is left alone
        String declined = "declined " + System.nanoTime();
        File log = readBook(app, activity, info, declined);
        assertTrue(log.exists());
        assertEquals(0, sendQueue(app).length);

        // with it, a log taken offline is kept and sent at the next start
        Bookend.SetSetting(new SetSettingParam(401, "1", app));
        String agreed = "agreed " + System.nanoTime();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        SdkTestSupport.goOffline();
        log = readBook(app, activity, info, agreed);
        assertFalse(log.exists());
        File[] kept = sendQueue(app);
        assertEquals(1, kept.length);
        String body = new String(FileUtil.readFileData(kept[0]), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("ContentsID=" + info.contents_id + "&"));
        assertTrue(body, body.endsWith("\n" + agreed));

        shadowOf(cm).setActiveNetworkInfo(online);
        ViewContentTest.start(406, StubServer.BASE + "/BookEnd/SendReadingLog");
        assertEquals(0, sendQueue(app).length);
    }

    /** Opens the book, lets the viewer write its log, and stops viewing. Returns the viewer's log file. */
    private static File readBook(Application app, Activity activity, ContentInfo info, String logText) throws Exception {
        ViewContentTest.view(activity, info);
        File log = new File(shadowOf(app).getNextStartedActivity().getStringExtra("analyticsLogFilePath"));
        FileUtil.write(log, logText.getBytes(StandardCharsets.UTF_8));
        ViewContentTest.stop(activity);
        return log;
    }

    /** The logs waiting to be sent (each is deleted once the server took it). */
    private static File[] sendQueue(Application app) {
        File[] files = new File(app.getFilesDir(), "reading_log").listFiles();
        return (files == null) ? new File[0] : files;
    }
}
