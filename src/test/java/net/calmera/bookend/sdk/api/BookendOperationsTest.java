/*
 * Drives the public Bookend API end to end under Robolectric against the StubServer at BASE,
 * checking the results in the SDK's settings, preferences and database tables. setUp initialises
 * the SDK through SdkTestSupport and builds a plain Activity for the calls that need one. Small
 * helpers wrap common steps: setting reads a numbered setting, sync asks for a cloud sync, shelf
 * lists contents in ascending title order, and waitFor pumps the main looper while work on other
 * threads posts its callbacks. Some tests read or change server state through
 * SdkTestSupport.serverDataFile, and the update test removes the file it writes in a finally
 * block.
 */
package net.calmera.bookend.sdk.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.calmera.bookend.sdk.api.data.ApiCallbackInfo;
import net.calmera.bookend.sdk.api.data.CallbackInfo;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.CustomAuthInfo;
import net.calmera.bookend.sdk.api.data.DownloadContentInfo;
import net.calmera.bookend.sdk.api.data.LabelInfo;
import net.calmera.bookend.sdk.api.data.MessageInfo;
import net.calmera.bookend.sdk.api.data.ProcessStartupResult;
import net.calmera.bookend.sdk.api.param.*;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.db.table.UpdateLicenseTable;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One test per SDK operation, through Bookend.* against the stand-in server. Downloads end at the
 * stand-in's licence refusal; viewing starts behind the check with a licence the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class BookendOperationsTest {
    private static final String BASE = StubServer.BASE;
    private Context ctx;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The returned context is the one passed below to Preferences and to the table lookups.
        ctx = SdkTestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String setting(int code) throws BookendException {
        // Reads one setting by its numeric code. The tests below read 5 as the library identity
        // and 6 as the user identity.
        return Bookend.GetSetting(new GetSettingParam(code)).value;
    }

    /** Lets posted work of other threads reach the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with a 50 ms sleep each, about 10 seconds in all. Each pass idles
        // the main looper so that callbacks posted from worker threads can run. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int code(BookendException e) {
        return e.getReturnCode();
    }

    private void sync() throws BookendException {
        SyncWithCloudLibraryParam p = new SyncWithCloudLibraryParam();
        p.time_interval = 0;
        Bookend.SyncWithCloudLibrary(p);
    }

    private ContentInfo cloudContent(String title) throws BookendException {
        // The title must match exactly; if titles repeat, the first match in title order wins.
        for (ContentInfo c : shelf(GetContentsParam.FILTER_TYPE_NONE)) {
            if (title.equals(c.title)) return c;
        }
        // The AssertionError carries the missing title.
        throw new AssertionError(title);
    }

    private List<ContentInfo> shelf(int filter) throws BookendException {
        GetContentsParam p = new GetContentsParam();
        p.filter_type = filter;
        p.sort_type = GetContentsParam.SORT_TYPE_TITLE_ASCENDANT;
        p.size = -1;
        return Bookend.GetContents(p);
    }

    @Test
    public void initActivatesOnceAndChecksTheActivationAfterwards() throws Exception {
        // These are the values after the start made in setUp: setting 1 reads "1", and 5, 6, 7 and
        // the last start-up date are all filled.
        assertEquals("1", setting(1));
        String library = setting(5), user = setting(6);
        assertNotNull(library);
        assertNotNull(user);
        assertNotNull(setting(7));
        assertNotNull(Preferences.getInstance(ctx).getLastStartUpDate());

        // a second start goes through CheckActivation and keeps the identity
        InitParam p = new InitParam();
        p.environment = 1;
        p.owner_id = SdkTestSupport.OWNER_ID;
        p.icon_id = android.R.drawable.ic_dialog_info;
        p.app_context = ctx;
        // A second InitApp with the same owner must keep the identity, so settings 5 and 6 read
        // back unchanged.
        Bookend.InitApp(p);
        assertEquals(library, setting(5));
        assertEquals(user, setting(6));
    }

    @Test
    public void settingsAreStoredAndReadBack() throws Exception {
        // Codes 401 and 130 are writable, and each reads back as the exact string stored.
        Bookend.SetSetting(new SetSettingParam(401, "1", ctx));
        Bookend.SetSetting(new SetSettingParam(130, "2", ctx));
        assertEquals("1", setting(401));
        assertEquals("2", setting(130));
        try {
            Bookend.SetSetting(new SetSettingParam(5, "x", ctx));
            fail("library ID is read-only");
        } catch (BookendException e) {
            // Writing code 5 is refused with return code 100, the same code StopViewContent
            // returns below.
            assertEquals(100, code(e));
        }
    }

    @Test
    public void startupUrlsGiveTheirResultTypes() throws Exception {
        ProcessStartupParam p = new ProcessStartupParam();
        p.activity = activity;
        // The ContentsURL value is percent-encoded so that its own colon and slashes stay inside
        // one query value; Trial=true sets trial, and open and temporary are checked as set as
        // well.
        p.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("behttp://download?DownloadID=D1&ContentsType=1&ContentsURL="
                + Uri.encode(BASE + "/contents/sample.pdf") + "&Title=Web&Trial=true"));
        ProcessStartupResult r = Bookend.ProcessStartupParam(p);
        // Type 1 carries a DownloadContentInfo in r.data.
        assertEquals(1, r.type);
        DownloadContentInfo info = (DownloadContentInfo) r.data;
        assertEquals(BASE + "/contents/sample.pdf", info.contents_url);
        assertTrue(info.open && info.temporary && info.trial);
        assertEquals(32, info.download_id.length());   // MD5(DownloadID + UserID)

        p.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bestart://"));
        assertEquals(5, Bookend.ProcessStartupParam(p).type);
        p.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://other/"));
        assertEquals(0, Bookend.ProcessStartupParam(p).type);
    }

    @Test
    public void syncFillsTheCloudShelfAndItsLabels() throws Exception {
        sync();
        List<ContentInfo> all = shelf(GetContentsParam.FILTER_TYPE_NONE);
        // The StubServer's cloud library holds three contents. Sorted by title, "Sample EPUB"
        // comes first, and since none is downloaded yet the downloaded-only filter returns
        // nothing.
        assertEquals(3, all.size());
        assertEquals("Sample EPUB", all.get(0).title);
        assertTrue(shelf(GetContentsParam.FILTER_TYPE_DOWNLOADED_ONLY).isEmpty());
        GetLabelsParam lp = new GetLabelsParam();
        lp.sort_type = 2;
        List<LabelInfo> labels = Bookend.GetLabels(lp);
        // With sort_type 2, the label named Samples is expected last in the list.
        assertEquals("Samples", labels.get(labels.size() - 1).name);
        assertNotNull(Preferences.getInstance(ctx).getLastSyncDate());
    }

    @Test
    public void shelfListsGetsAndChecksDownloadedContent() throws Exception {
        // A null key writes an unprotected link ticket, which is recorded as content A with three
        // views remaining.
        File f = SdkTestSupport.writeLinkTicket("a.link", "c-A", BASE + "/contents/link.html", null);
        SdkTestSupport.addLicensedContent("A", 50, f, "9999-12-31 23:59:59", 3, null);
        List<ContentInfo> shelf = shelf(GetContentsParam.FILTER_TYPE_DOWNLOADED_ONLY);
        assertEquals(1, shelf.size());
        GetContentParam gp = new GetContentParam();
        gp.type = 1;
        gp.download_id = "A";
        ContentInfo a = Bookend.GetContent(gp);
        assertEquals(f.getAbsolutePath(), a.file_path);
        assertEquals(3, a.license.num_of_view.remain);
        // CheckLicense on content A reports view_counts 1.
        assertEquals(1, Bookend.CheckLicense(a).view_counts);

        // put back while offline (online, the stand-in's licence side refuses the shared device
        // back): the file goes, the record stays on the cloud shelf, the server hears of it later
        SdkTestSupport.goOffline();
        EditContentParam ep = new EditContentParam();
        ep.edit_type = EditContentParam.EDIT_TYPE_DELETE_FROM_BOOKSHELF;
        ep.download_id = "A";
        Bookend.EditContent(ep);
        // After the delete, the file is gone and file_path is cleared, while UpdateLicenseTable
        // holds exactly one row.
        assertFalse(f.exists());
        assertNull(Bookend.GetContent(gp).file_path);
        assertEquals(1, UpdateLicenseTable.selectAll(ctx).size());
    }

    @Test
    public void cloudDownloadEndsAtTheLicenceRefusal() throws Exception {
        sync();
        StartDownloadFromCloudLibraryParam p = new StartDownloadFromCloudLibraryParam();
        p.download_id = cloudContent("Sample PDF").download_id;
        // Callback statuses are collected in arrival order: 2 must appear somewhere in the list,
        // and 4 must be the last one.
        List<Integer> statuses = new ArrayList<>();
        p.callback_info = new CallbackInfo();
        p.callback_info.callback = (status, progress, msg, obj, arg) -> statuses.add(status);
        try {
            Bookend.StartDownloadFromCloudLibrary(p);
            fail();
        } catch (BookendException e) {
            assertEquals(1, code(e));
            // Return code 1 wraps an ApiErrorException, whose server status must be 16009.
            assertEquals(16009, ((ApiErrorException) e.getCause()).getStatus());
        }
        assertTrue(statuses.contains(2));
        assertEquals(4, (int) statuses.get(statuses.size() - 1));
        // nothing of the refused download stays on the device
        assertFalse(new File(ContentsTable.selectByDownloadID(ctx, p.download_id).getFile_path()).exists());
    }

    @Test
    public void cancelStopsARunningCloudDownload() throws Exception {
        sync();
        StartDownloadFromCloudLibraryParam p = new StartDownloadFromCloudLibraryParam();
        p.download_id = cloudContent("Sample EPUB").download_id;
        AtomicInteger last = new AtomicInteger();
        p.callback_info = new CallbackInfo();
        // The cancel runs inside the download's own progress callback. Any later report of status
        // 2 with data calls cancel again, and that call must not throw either.
        p.callback_info.callback = (status, progress, msg, obj, arg) -> {
            last.set(status);
            if (status == 2 && obj != null) {  // a chunk of the content has arrived
                CancelDownloadFromCloudLibraryParam cp = new CancelDownloadFromCloudLibraryParam();
                cp.download_id = p.download_id;
                try {
                    Bookend.CancelDownloadFromCloudLibrary(cp);
                } catch (BookendException e) {
                    // The lambda cannot throw the checked BookendException, so it is rethrown as
                    // an AssertionError.
                    throw new AssertionError(e);
                }
            }
        };
        try {
            Bookend.StartDownloadFromCloudLibrary(p);
            fail();
        } catch (BookendException e) {
            // The cancel surfaces as return code 5 from the start call; 5 is also the last status
            // reported, and the record keeps no file path.
            assertEquals(5, code(e));
        }
        assertEquals(5, last.get());
        assertNull(ContentsTable.selectByDownloadID(ctx, p.download_id).getFile_path());
    }

    @Test
    public void webSiteDownloadEndsAtTheLicenceRefusal() throws Exception {
        StartDownloadFromWebSiteParam p = new StartDownloadFromWebSiteParam();
        p.download_info = new DownloadContentInfo();
        // nanoTime makes the download ID new on each run, so no earlier record can match it.
        p.download_info.download_id = "web-" + System.nanoTime();
        p.download_info.contents_type = "1";
        p.download_info.contents_url = BASE + "/contents/sample.pdf";
        p.download_info.thumb_url = BASE + "/contents/sample.pdf_thumb.png";
        p.download_info.auth_key = "key";
        p.download_info.title = "From the web";
        p.download_info.site_host = "127.0.0.1";
        try {
            Bookend.StartDownloadFromWebSite(p);
            fail();
        } catch (BookendException e) {
            assertEquals(1, code(e));
            assertEquals(19010, ((ApiErrorException) e.getCause()).getStatus());
        }
        // Unlike the refused cloud download, which keeps its record, a refused web download leaves
        // no ContentsRecord at all.
        assertNull(ContentsTable.selectByDownloadID(ctx, p.download_info.download_id));
    }

    @Test
    public void viewingLicensedContentOpensItUsesAViewAndStops() throws Exception {
        // behind the check: a protected link ticket whose key the licence in the DB carries
        String key = "00112233445566778899aabbccddeeff";
        File f = SdkTestSupport.writeLinkTicket("b.link", "c-B", BASE + "/contents/link.html", key);
        // The same key is given to the ticket and to the licence record, with three views left.
        ContentInfo b = SdkTestSupport.addLicensedContent("B", 51, f, "9999-12-31 23:59:59", 3, key);

        StartViewContentParam p = new StartViewContentParam();
        p.content_info = b;
        p.activity = activity;
        Bookend.StartViewContent(p);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Viewing a link ticket starts an activity whose data is the ticket's URL.
        assertEquals(BASE + "/contents/link.html", opened.getDataString());
        ContentsRecord r = ContentsTable.selectByDownloadID(ctx, "B");
        // One view is used: the remaining count drops from 3 to 2, and the last access date is
        // set.
        assertEquals(2, r.getBrowse().getRemainingCount());
        assertNotNull(r.getLast_access_date());

        StopViewContentParam sp = new StopViewContentParam();
        sp.activity = activity;
        // Only the first StopViewContent succeeds.
        Bookend.StopViewContent(sp);
        try {
            Bookend.StopViewContent(sp);
            fail();
        } catch (BookendException e) {
            assertEquals(100, code(e));   // nothing is being viewed any more
        }
    }

    @Test
    public void appMessagesSyncListAndMarkRead() throws Exception {
        // Taken before syncing; the test expects every unread message to count as created after
        // this time.
        String before = DateUtil.calendarToString(DateUtil.getNowUTC());
        Bookend.SyncAppMessage(new SyncAppMessageParam());
        GetAppMessageParam unread = new GetAppMessageParam();
        unread.filter_type = 1;
        List<MessageInfo> list = Bookend.GetAppMessage(unread);
        MessageInfo welcome = null;
        // If no M0001 arrives, welcome stays null and the next line throws.
        for (MessageInfo m : list) if ("M0001".equals(m.message_id)) welcome = m;
        assertEquals("Welcome", welcome.title);
        assertNotNull(welcome.text);
        GetAppMessageParam recent = new GetAppMessageParam();
        recent.sort_type = 2;
        recent.created_after = before;
        // Sort type 2 with created_after must return as many messages as the unread filter.
        assertEquals(list.size(), Bookend.GetAppMessage(recent).size());

        EditAppMessageParam ep = new EditAppMessageParam();
        ep.edit_type = 1;
        ep.message_id = "M0001";
        ep.view_date = DateUtil.calendarToString(DateUtil.getNowUTC());
        // Marking M0001 as read removes it from the unread list, while the unfiltered list keeps
        // the same total.
        Bookend.EditAppMessage(ep);
        assertEquals(list.size() - 1, Bookend.GetAppMessage(unread).size());
        assertEquals(list.size(), Bookend.GetAppMessage(new GetAppMessageParam()).size());
    }

    @Test
    public void registrationByMailAddressAndPin() throws Exception {
        // nanoTime makes the address new on each run.
        String mail = "reader" + System.nanoTime() + "@example.com";
        RegistAuthIDStartParam sp = new RegistAuthIDStartParam();
        sp.mail_address = mail;
        RegistAuthIDStartResult started = Bookend.RegistAuthIDStart(sp);
        // Setting 131 reads "0" between the start and the end of registration, and turns "1" once
        // the PIN is accepted.
        assertEquals("0", setting(131));

        // the stand-in "mails" the PIN into its data folder
        String pin = null;
        File mailbox = SdkTestSupport.serverDataFile("mail.txt");
        for (String line : Files.readAllLines(mailbox.toPath(), StandardCharsets.UTF_8)) {
            // Takes the PIN from the line addressed to this mail address. The space after the
            // address keeps a longer address from matching, and the text after "PIN: " (5
            // characters) is trimmed. The last matching line wins.
            if (line.contains("To: " + mail + " ")) pin = line.substring(line.indexOf("PIN: ") + 5).trim();
        }
        RegistAuthIDEndParam ep = new RegistAuthIDEndParam();
        ep.check_code = started.check_code;
        ep.pin_code = pin;
        Bookend.RegistAuthIDEnd(ep);
        assertEquals("1", setting(131));
        assertEquals(mail, Bookend.GetAuthID(new GetAuthIDParam()).auth_id);
    }

    /** Signs in on the stand-in's custom-auth page and takes the token from its redirect. */
    private CustomAuthInfo customAuthToken(String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/customauth?custom=&id=" + id).openConnection();
        // Redirects are not followed, so the Location header, the app URL carrying the token, can
        // be handed to ProcessStartupParam; getHeaderField is what sends the request.
        c.setInstanceFollowRedirects(false);
        String back = c.getHeaderField("Location");
        c.disconnect();
        ProcessStartupParam p = new ProcessStartupParam();
        p.activity = activity;
        p.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(back));
        ProcessStartupResult r = Bookend.ProcessStartupParam(p);
        // Type 3 carries a CustomAuthInfo.
        assertEquals(3, r.type);
        return (CustomAuthInfo) r.data;
    }

    private int registCustom(CustomAuthInfo info, Runnable whileWaiting) throws Exception {
        // -1 means no callback yet; waitFor ends once any status has been set.
        AtomicInteger status = new AtomicInteger(-1);
        RegistCustomAuthIDEndParam p = new RegistCustomAuthIDEndParam();
        p.info = info;
        p.activity = activity;
        p.api_callback_info = new ApiCallbackInfo();
        p.api_callback_info.callback = (s, msg, obj, arg) -> status.set(s);
        Bookend.RegistCustomAuthIDEnd(p);
        if (whileWaiting != null) {
            // The looper is idled first so that a dialog posted by the registration exists before
            // whileWaiting acts on it.
            shadowOf(Looper.getMainLooper()).idle();
            whileWaiting.run();
        }
        waitFor(() -> status.get() != -1);
        return status.get();
    }

    @Test
    public void customAuthRegistersThenSwitchesCloudLibraryAndResets() throws Exception {
        Bookend.SetSetting(new SetSettingParam(130, "2", ctx));
        // nanoTime suffixes make both accounts new on each run.
        String alice = "alice" + System.nanoTime(), bob = "bob" + System.nanoTime();
        assertEquals(0, registCustom(customAuthToken(alice), null));
        assertEquals(alice, Bookend.GetAuthID(new GetAuthIDParam()).auth_id);
        String library = setting(5);

        // another account: the user confirms leaving the current cloud library (ChangeCloudLibrary)
        assertEquals(0, registCustom(customAuthToken(bob), () ->
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals(bob, Bookend.GetAuthID(new GetAuthIDParam()).auth_id);
        // Switching accounts moves to another cloud library, so setting 5 changes.
        assertNotEquals(library, setting(5));

        // reset the cloud library: same user, local shelf emptied
        sync();
        String user = setting(6);
        // ResetCloudLibrary keeps user identity 6 but empties the shelf that the sync just before
        // it filled.
        Bookend.ResetCloudLibrary(new ResetCloudLibraryParam());
        assertEquals(user, setting(6));
        assertTrue(shelf(GetContentsParam.FILTER_TYPE_NONE).isEmpty());
    }

    @Test
    public void thumbnailsAreDownloadedAndKeptUnlessOverwritten() throws Exception {
        sync();
        DownloadThumbnailParam p = new DownloadThumbnailParam();
        p.download_id = cloudContent("Sample Link").download_id;
        Bookend.DownloadThumbnail(p);
        String first = ContentsTable.selectByDownloadID(ctx, p.download_id).getThumb_path();
        assertTrue(new File(first).length() > 0);
        // A second call without overwrite keeps the same thumbnail path.
        Bookend.DownloadThumbnail(p);
        assertEquals(first, ContentsTable.selectByDownloadID(ctx, p.download_id).getThumb_path());
        p.overwrite = 1;
        // With overwrite set to 1, the thumbnail is saved under a new path, and the old file is
        // deleted.
        Bookend.DownloadThumbnail(p);
        String second = ContentsTable.selectByDownloadID(ctx, p.download_id).getThumb_path();
        assertNotEquals(first, second);
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
    }

    @Test
    public void updateCheckAnswersOnTheUiThread() throws Exception {
        AtomicInteger status = new AtomicInteger();
        CheckUpdateParam p = new CheckUpdateParam();
        p.activity = activity;
        p.callback_info = new CallbackInfo();
        p.callback_info.callback = (s, progress, msg, obj, arg) -> {
            // The callback checks that it runs on the main looper, where waitFor's idling delivers
            // it.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            status.set(s);
        };
        Bookend.CheckUpdate(p);
        waitFor(() -> status.get() != 0);
        // The first check is made before any version file is written and must report no update.
        assertEquals(BookendCheckUpdateImpl.STATUS_NO_UPDATE, status.get());

        // the server names a newer version: the user declines, the app goes on
        File latest = SdkTestSupport.serverDataFile("latest_version.txt");
        // A version file naming 999.0 makes CheckUpdate offer an update through a dialog.
        Files.write(latest.toPath(), "999.0".getBytes(StandardCharsets.UTF_8));
        try {
            // Reset to 0 so that the status from this second check can be told apart.
            status.set(0);
            Bookend.CheckUpdate(p);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The negative button declines the update; idling then delivers the resulting
            // callback.
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(BookendCheckUpdateImpl.STATUS_UPDATE_SKIPPED, status.get());
        } finally {
            // Deleted in finally so that the file does not outlive this test, even when an
            // assertion fails.
            latest.delete();
        }
    }
}
