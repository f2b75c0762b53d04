package net.calmera.bookend.activity;

import static net.calmera.bookend.activity.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;

import net.calmera.bookend.BookendAppSetting;
import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Start-up: reading-log consent, the URL schemes, and the web-site download they lead to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class StartupTest {

    @Before
    public void start() throws Exception {
        // Runs before every test, so each test starts from the state freshApp sets up rather than
        // from one left by an earlier test.
        freshApp();
    }

    /**
     * Builds the ACTION_VIEW intent in which a browser hands a custom-scheme link to the app;
     * passing it to launchHome exercises the app's scheme handling.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void readingLogConsentIsAskedOnceAndStored() throws Exception {
        MainActivity home = launchHome(null);
        String body = home.getString(R.string.reading_log_dialog_body);
        pressInDialog(body, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Util.isReadingLogEnabled());

        // the next start does not ask again
        BookendAppSetting.getInstance().isBookShelfDurty = true;
        // The shelf is flagged dirty just before this relaunch, and the second launch must still
        // not show the consent body, because the first answer was stored.
        launchHome(null);
        assertNull("asked again", dialogShowing(body));
    }

    @Test
    public void appInfoUrlReturnsToTheCallerWithUserAndVersion() throws Exception {
        // The returl parameter names where the app sends the browser back. The wait accepts only a
        // VIEW intent whose URL has be_user_id as the first query parameter of that store URL.
        launchHome(view("beinfodemo://info?returl=http://127.0.0.1:18611/store"));
        waitUntil("browser back to the caller", () -> {
            // nextStarted is polled, so intents started before the browser one are taken and
            // skipped on earlier iterations.
            Intent i = nextStarted();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction())
                    && i.getDataString().startsWith("http://127.0.0.1:18611/store?be_user_id=");
        });
    }

    @Test
    public void customAuthUrlSignsInAndOpensTheCloudShelf() throws Exception {
        // the stand-in's custom-auth page sends the browser back with a token
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18611/customauth?custom=demo&id=reader"
                + System.nanoTime()).openConnection();
        // Redirects are not followed, so the Location header of the server's reply can be read;
        // that header is the callback URL the app must handle. System.nanoTime() in the id gives
        // each run a different reader.
        c.setInstanceFollowRedirects(false);
        String back = c.getHeaderField("Location");
        c.disconnect();
        // The assertion message is the Location value itself, so a failure shows what actually
        // came back.
        assertTrue(back, back.startsWith("bectwademo://"));

        // custom auth is the cloud library type of an app built with custom_auth_url (setting 130 = 2);
        // this build's resources choose mail + PIN, so the test switches the setting after init
        launchHome(null);
        Bookend.SetSetting(new SetSettingParam(130, "2"));
        BookendAppSetting.getInstance().isBookShelfDurty = true;
        // Relaunching with the redirect URL as a VIEW intent hands the token to the app. Success
        // means a started WebBookShelfActivity and a registered cloud library.
        launchHome(view(back));
        waitUntil("cloud shelf opened", () -> {
            // An intent without a component, such as an implicit VIEW, is skipped rather than
            // dereferenced.
            Intent i = nextStarted();
            return i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(WebBookShelfActivity.class.getName());
        });
        assertTrue(Util.isCloudLibraryRegistered());
    }

    @Test
    public void webSiteDownloadShowsTheBookAndRunsTheDownload() throws Exception {
        // DownloadID carries System.nanoTime() so each run requests a new download. ContentsURL
        // and ThumbURL are encoded with Uri.encode so their ':' and '/' stay inside one parameter
        // value, and the text fields use %20 for spaces.
        launchHome(view("behttpdemo://dl?DownloadID=web" + System.nanoTime() + "&AuthKey=web-key&AuthKeyID=1&ContentsType=1&SiteHost=127.0.0.1"
                + "&ContentsURL=" + Uri.encode("http://127.0.0.1:18611/contents/sample.pdf")
                + "&ThumbURL=" + Uri.encode("http://127.0.0.1:18611/contents/sample.pdf_thumb.png")
                + "&Title=Web%20Book&Author=Web%20Author&DistributorName=Web%20Shop"));
        waitUntil("download dialog", () -> dialogShowing("Web Book") != null);
        assertNotNull(dialogShowing("Web Author"));
        // Waits until the dialog's thumbnail view is VISIBLE, which the test takes as the image
        // from ThumbURL having arrived.
        waitUntil("thumbnail from the URL", () -> dialogShowing("Web Book").findViewById(R.id.dl_dialog_thumb).getVisibility() == View.VISIBLE);

        // Confirming the dialog starts the download; the test then waits for the "licence refused"
        // report rather than for a finished book.
        pressInDialog("Web Book", DialogInterface.BUTTON_POSITIVE);
        // the download goes to the server; its licence side refuses, which the app reports
        waitUntil("download ended", () -> dialogShowing("licence refused") != null);
    }
}
