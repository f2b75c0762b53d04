/*
 * Drives the public Bookend calls against a freshly initialised SDK and checks the flags and
 * return codes each licence and device rule produces. setUp runs initSdk before every test, which
 * clears the settings, preferences and DB, so records inserted by one test never reach another.
 * Licensed content is written straight into the contents table through link, read back as a
 * ContentInfo and then passed to CheckLicense or StartViewContent. The view and code helpers turn
 * a thrown BookendException into its return code, so a refusal is compared as a plain integer and
 * success shows as 0.
 */
package net.calmera.bookend.sdk.api;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.api.data.CheckLicenseResult;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.GetContentParam;
import net.calmera.bookend.sdk.api.param.ResumeAppParam;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookend.sdk.api.param.SyncAppMessageParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.util.AnnotUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The rules the SDK operations rest on, through Bookend.*: licence checks (expiry, view count, invalid
 * platform), clock set back, prohibited device, offline and the init gate; annotations the PDF
 * viewer leaves are stored once complete.
 */
@RunWith(RobolectricTestRunner.class)
public class BookendRulesTest {
    /**
     * Expiry date far enough ahead that content using it never expires while the tests run.
     */
    private static final String FUTURE = "9999-12-31 23:59:59";
    private Context ctx;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Every Bookend call here needs InitApp to have run first; the last test shows the code 3
        // they give without it.
        ctx = SdkTestSupport.initSdk();
        // A started activity, because StartViewContent and ResumeApp both take one in their
        // parameters.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Writes a plain link ticket (no key, so the URL is stored unencrypted) and inserts it as type
     * 50 content; with a limited count, for example views 3, the browse count becomes 10 maximum
     * with 3 left.
     */
    private ContentInfo link(String id, String expiry, int views) throws Exception {
        File f = SdkTestSupport.writeLinkTicket(id, "c-" + id, "http://127.0.0.1:18611/page/" + id, null);
        return SdkTestSupport.addLicensedContent(id, 50, f, expiry, views, null);
    }

    /**
     * Returns 0 when the viewer starts and the BookendException code otherwise, so refusals can be
     * asserted as numbers.
     */
    private int view(ContentInfo info) {
        StartViewContentParam p = new StartViewContentParam();
        p.content_info = info;
        p.activity = activity;
        try {
            Bookend.StartViewContent(p);
            return 0;
        } catch (BookendException e) {
            return e.getReturnCode();
        }
    }

    /**
     * Joins the five licence flags in a fixed order, one character each: file type, not expired,
     * views, platform, share counts. For example "10111" means only the expiry check failed.
     */
    private static String check(CheckLicenseResult r) {
        return "" + r.supported_file_type + r.not_expired + r.view_counts + r.not_invalid_platform + r.share_counts;
    }

    @Test
    public void licenceChecksRefuseExpiredUsedUpAndInvalidPlatformContent() throws Exception {
        ContentInfo ok = link("ok", FUTURE, 3);
        ContentInfo expired = link("exp", "2001-01-01 00:00:00", 3);
        ContentInfo usedUp = link("used", FUTURE, 0);
        // The record is inserted normally, then its invalid platform list is edited in the table;
        // the list names Android, so the platform check fails on this device.
        ContentsRecord r = ContentsTable.selectByDownloadID(ctx, link("plat", FUTURE, 3).download_id);
        r.setInvalid_platform("ios, Android");
        ContentsTable.update(ctx, r);
        // Read back after the update so the ContentInfo carries the edited platform list.
        ContentInfo platform = ApiCommon.getContentInfo("plat");

        assertEquals("11111", check(Bookend.CheckLicense(ok)));
        assertEquals("10111", check(Bookend.CheckLicense(expired)));
        assertEquals("11011", check(Bookend.CheckLicense(usedUp)));
        assertEquals("11101", check(Bookend.CheckLicense(platform)));

        // Each refusal has its own code, in the same order as the flags above: 103 expiry, 104
        // views, 105 platform.
        assertEquals(103, view(expired));
        assertEquals(104, view(usedUp));
        assertEquals(105, view(platform));
        // a refused view uses up nothing
        assertEquals(0, ContentsTable.selectByDownloadID(ctx, "used").getBrowse().getRemainingCount());
    }

    @Test
    public void sharedDeviceCountOnlyMattersBeforeTheFirstDownload() throws Exception {
        // Unlimited views, so only the shared-device count can decide share_counts;
        // addLicensedContent leaves that count at 1 maximum with 0 remaining.
        ContentInfo onDevice = link("dev", FUTURE, CountData.UNLIMITED);
        ContentsRecord r = ContentsTable.selectByDownloadID(ctx, "dev");
        // Copies the downloaded record under a new download id without a file path, giving a
        // second row that looks not yet downloaded.
        r.setFile_path(null);
        r.setDownload_id("cloud");
        ContentsTable.insert(ctx, r);
        ContentInfo notDownloaded = ApiCommon.getContentInfo("cloud");
        // With 0 device slots left, the downloaded copy still passes (1) while the one not yet
        // downloaded fails (0).
        assertEquals(1, Bookend.CheckLicense(onDevice).share_counts);
        assertEquals(0, Bookend.CheckLicense(notDownloaded).share_counts);
    }

    @Test
    public void clockSetBackBeforeTheLastStartUpIsRefused() throws Exception {
        ContentInfo ok = link("ok", FUTURE, 3);
        ResumeAppParam rp = new ResumeAppParam();
        rp.activity = activity;
        // The first ResumeApp stores the last start-up date that later calls compare the clock
        // against.
        Bookend.ResumeApp(rp);
        assertNotNull(Preferences.getInstance(ctx).getLastStartUpDate());

        // the device clock now reads earlier than the recorded start-up
        Preferences.getInstance(ctx).setLastStartUpDate("2999-01-01 00:00:00");
        // The current clock now reads earlier than the stored date, so ResumeApp refuses with 102.
        try {
            Bookend.ResumeApp(rp);
            fail();
        } catch (BookendException e) {
            assertEquals(102, e.getReturnCode());
        }
        try {
            Bookend.PauseApp();
            fail();
        } catch (BookendException e) {
            assertEquals(102, e.getReturnCode());
        }
        // The same 102 refusal also stops PauseApp and viewing content.
        assertEquals(102, view(ok));
        // Refused calls do not overwrite the stored date.
        assertEquals("2999-01-01 00:00:00", Preferences.getInstance(ctx).getLastStartUpDate());
    }

    @Test
    public void settingEightRefusesAnEmulator() throws Exception {
        ResumeAppParam rp = new ResumeAppParam();
        rp.activity = activity;
        // A fingerprint starting with "generic", which the SDK treats as an emulator once setting
        // 8 asks it to.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:14/test");
        Bookend.ResumeApp(rp);  // setting 8 is 0: no restriction

        // Setting 8 set to 2; from now on ResumeApp on the emulator fingerprint fails with 101.
        Bookend.SetSetting(new SetSettingParam(8, 2, ctx));
        try {
            Bookend.ResumeApp(rp);
            fail();
        } catch (BookendException e) {
            assertEquals(101, e.getReturnCode());
        }
        // The refusal follows the current fingerprint and not a stored state: a device fingerprint
        // passes again.
        ShadowBuild.setFingerprint("maker/phone/phone:14/release");
        Bookend.ResumeApp(rp);
    }

    @Test
    public void annotationsThePdfViewerFinishedWritingAreStoredAndReportedAsUpdated() throws Exception {
        ContentInfo info = new ContentInfo();
        info.download_id = "pdf";
        // The PDF itself need not exist; only the download id and path are used to locate the
        // annotation file.
        info.file_path = new File(ctx.getFilesDir(), "pdf.pdf").getAbsolutePath();
        // The data ends with EOF, so the file reads as completely written.
        byte[] baff = "<baff/>EOF".getBytes(StandardCharsets.UTF_8);
        SdkTestSupport.write(AnnotUtil.getBAFFFilePathForMuPDFViewer(ctx, info), baff);
        // Offline, the task still stores the annotations locally and reports UPDATED.
        SdkTestSupport.goOffline();

        // doInBackground is called directly on the test thread, with no result listener.
        assertEquals(SendAnnotationDataAsyncTask.ResultListener.Type.UPDATED, new SendAnnotationDataAsyncTask(info, null).doInBackground());
        // The stored bytes, looked up by download id, match the file byte for byte.
        assertArrayEquals(baff, AnnotUtil.readBAFFData("pdf"));
    }

    @Test
    public void offlineAndUnknownAndUninitialisedCallsFailWithTheirCodes() throws Exception {
        // 100 while online, 101 once offline.
        assertEquals(100, Bookend.GetNetworkState());
        GetContentParam gp = new GetContentParam();
        // Type 1 with an unknown download id fails with 101, while type 2 with the same id fails
        // with 2.
        gp.type = 1;
        gp.download_id = "nope";
        assertEquals(101, code(() -> Bookend.GetContent(gp)));
        gp.type = 2;
        assertEquals(2, code(() -> Bookend.GetContent(gp)));

        SdkTestSupport.goOffline();
        assertEquals(101, Bookend.GetNetworkState());
        // Calls that need the server fail with 4 while offline.
        assertEquals(4, code(() -> Bookend.SyncAppMessage(new SyncAppMessageParam())));
        assertEquals(4, code(() -> Bookend.GetStoreList()));

        // reset clears the SDK state without calling InitApp again, so calls now fail with 3.
        SdkTestSupport.reset();
        assertEquals(3, code(() -> Bookend.GetNetworkState()));
        Bookend.PauseApp();  // before init: nothing to do, no error
    }

    /**
     * Lets the lambdas throw the checked BookendException, which Runnable would not allow.
     */
    interface Call {
        void run() throws BookendException;
    }

    private static int code(Call c) {
        try {
            c.run();
            return 0;
        } catch (BookendException e) {
            return e.getReturnCode();
        }
    }
}
