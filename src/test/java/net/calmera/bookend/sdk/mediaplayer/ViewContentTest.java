/*
 * Drives StartViewContent through the public API under Robolectric and checks what it starts or
 * shows: the permission request, the player screen, the capture-blocking service, and the dialogs
 * shown when viewing is refused. setUp initialises the SDK and a created Activity before each
 * test. The public static helpers give the order an app follows: settings then InitApp (start), a
 * licence row written through SdkTestSupport (addContent), then view and stop. A refusal reaches
 * the caller at once as a BookendException with a return code. Its dialog or follow-up activity
 * appears only after the main looper is idled, so the tests idle before reading them.
 */
package net.calmera.bookend.sdk.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.SdkTestSupport;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.InitParam;
import net.calmera.bookend.sdk.api.param.RequestPermissionResultParam;
import net.calmera.bookend.sdk.api.param.SetSettingParam;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookend.sdk.api.param.StopViewContentParam;
import net.calmera.bookend.sdk.db.table.NaviSalesRecord;
import net.calmera.bookend.sdk.db.table.NaviSalesTable;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.file.VideoAudioFile;
import net.calmera.bookend.sdk.service.ProcessCheckService;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * StartViewContent as the SDK runs it, up to the screens and services it starts. Each content
 * begins behind the licence check: the test writes its licence state into the DB, since the
 * stand-in licence server refuses every request.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewContentTest {

    /**
     * Sixty-four hex characters: addContent stores the text as the licence key, and the video test
     * decodes it with Util.base16dec and a length of 16 for the AES-128 key that encrypts the
     * movie.
     */
    public static final String KEY = "00112233445566778899aabbccddeeff0123456789abcdef0123456789abcdef";
    /**
     * Expiry text for content that must not count as expired; the expired-content test passes one
     * long past instead.
     */
    public static final String UNLIMITED = "9999-12-31 23:59:59";

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // SdkTestSupport.initSdk sets the SDK up and hands back the Application, whose shadow the
        // tests read for started activities and services.
        app = (Application) SdkTestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** InitApp as the app calls it at each start, after the settings (code, value pairs) it makes first. */
    public static void start(Object... settings) throws BookendException {
        Context ctx = RuntimeEnvironment.getApplication();
        // Settings are read as pairs, an Integer code then a String value; an odd count fails on
        // the missing value and a wrong type with ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            Bookend.SetSetting(new SetSettingParam((Integer) settings[i], (String) settings[i + 1], ctx));
        }
        // InitApp runs only after every setting is applied; environment 1 is the same value the
        // server tests write into AppSetting.
        InitParam p = new InitParam();
        p.environment = 1;
        p.owner_id = SdkTestSupport.OWNER_ID;
        p.icon_id = android.R.drawable.ic_dialog_info;
        p.app_name = "Bookend";
        p.app_context = ctx;
        Bookend.InitApp(p);
    }

    /** A downloaded content whose licence (unlimited views, key KEY) the test wrote itself. */
    public static ContentInfo addContent(String downloadId, int type, File file, String expiry) {
        // CountData.UNLIMITED means these contents never run out of views; the video test calls
        // SdkTestSupport directly to get a count of 5 it can watch fall.
        return SdkTestSupport.addLicensedContent(downloadId, type, file, expiry, CountData.UNLIMITED, KEY);
    }

    public static void view(Activity activity, ContentInfo info) throws BookendException {
        // Any refusal comes back as BookendException, which assertViewFails checks for its code.
        StartViewContentParam p = new StartViewContentParam();
        p.content_info = info;
        p.activity = activity;
        Bookend.StartViewContent(p);
    }

    public static void stop(Activity activity) throws BookendException {
        // In the video test this is the call that stops the capture service and removes the
        // decrypted copy.
        StopViewContentParam p = new StopViewContentParam();
        p.activity = activity;
        Bookend.StopViewContent(p);
    }

    @Test
    public void encryptedVideoPlaysDecryptedUnderCaptureBlockUntilViewingStops() throws Exception {
        // The first 12 bytes follow an MP4 file's first box, with the type ftyp at offset 4 and
        // the brand mp42 after it; the rest is text.
        byte[] movie = "....ftypmp42 the movie's media data".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = Util.base16dec("0f0e0d0c0b0a09080706050403020100", 16);
        // CTR mode with no padding keeps the ciphertext as long as the movie, so data.length
        // serves as the stored data length.
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.base16dec(KEY, 16), "AES"), new IvParameterSpec(iv));
        byte[] data = aes.doFinal(movie);
        // BEMP4 header: AES-128-CTR, download distribution, the IV as field BEIV, then the data
        ByteBuffer b = ByteBuffer.allocate(76 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header length 76 counts every byte before the encrypted data: 44 for the fields from
        // the cipher byte to the short, 24 for the BEIV field (tag, length 16, IV), and the
        // signature.
        b.put(VideoAudioFile.BEMP4_FILE_SIGNATURE).put((byte) 2).put((byte) 1).putInt(76).putInt(data.length);
        // The ContentsIDTest header writes 0 in this short and no field after it; here it is 1,
        // with one BEIV field after it.
        b.put("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1);
        b.put("BEIV".getBytes(StandardCharsets.US_ASCII)).putInt(16).put(iv).put(data);
        File file = new File(app.getFilesDir(), "dl-video");
        FileUtil.write(file, b.array());
        // Five remaining views rather than unlimited, so the test can see whether a view is
        // charged on refusal and on success.
        ContentInfo info = SdkTestSupport.addLicensedContent("dl-video", 31, file, UNLIMITED, 5, KEY);

        // capture blocking needs the storage permission: asked first, and no view is charged for it
        try {
            view(activity, info);
            fail();
        } catch (BookendException e) {
            assertEquals(112, e.getReturnCode());
        }
        assertEquals(5, ContentsTable.selectByDownloadID(app, "dl-video").getBrowse().getRemainingCount());
        // The permission request intent is read from the application's shadow; only the store
        // intent in the viewer test is read from the activity's.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Permissions are granted in the shadow before the result is reported, so any check the
        // SDK makes when it resumes finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RequestPermissionResultParam granted = new RequestPermissionResultParam();
        // The result carries request code 16384 and one PERMISSION_GRANTED for each permission
        // granted above, in the same order.
        granted.requestCode = 16384;
        granted.grantResults = new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        Bookend.RequestPermissionResult(granted);

        // the re-run goes on a worker thread; the capture block is the last thing it starts
        Intent capture = null;
        // Polls up to 500 times at 20 ms, about ten seconds in all, since the worker thread does
        // not run on the looper; getNextStartedService gives null until the service is started.
        for (int i = 0; i < 500 && capture == null; i++) {
            Thread.sleep(20);
            capture = shadowOf(app).getNextStartedService();
        }
        // Once the service is seen, the successful view has taken the count from 5 to 4.
        assertEquals(4, ContentsTable.selectByDownloadID(app, "dl-video").getBrowse().getRemainingCount());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ProcessCheckService.class.getName(), capture.getComponent().getClassName());

        // the player plays the decrypted media data
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, started).setup().get();
        // Relies on the player's VideoView being the first child of android.R.id.content.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        String path = null;
        // Each pass idles the main looper so the player's posted work runs; the path stays null
        // until a file is set on the view.
        for (int i = 0; i < 500 && path == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            path = shadowOf(video).getVideoPath();
        }
        assertNotNull(path);
        // The played file must equal the plaintext byte for byte, which needs both the key and the
        // IV from the BEIV field.
        assertArrayEquals(movie, FileUtil.readFileData(new File(path)));

        // a screen capture saved while viewing is deleted, and the stop reports it
        ServiceController<ProcessCheckService> service = Robolectric.buildService(ProcessCheckService.class, capture).create().startCommand(0, 1);
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots/shot.png");
        FileUtil.mkdir_p(shot.getParentFile());
        FileUtil.write(shot, new byte[] {1});
        // One second of looper time lets the service's check run, and the file must be gone after
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shot.exists());
        // Viewing is still on after the deletion, so a capture alone does not end viewing.
        assertTrue(AppSetting.getInstance().view_content_info.viewing);

        stop(activity);
        // Another second of looper time lets the service post its toast and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.be_delete_capture), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // and the decrypted copy is gone
        assertFalse(new File(path).exists());
    }

    @Test
    public void missingOrOldViewerAsksToGetItFromTheStore() throws Exception {
        File pdf = new File(app.getFilesDir(), "dl-pdf");
        FileUtil.write(pdf, "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        ContentInfo info = addContent("dl-pdf", 1, pdf, UNLIMITED);

        // With no viewer package installed, viewing stops with code 106 and a dialog that names
        // the app.
        assertViewFails(info, 106);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.be_install_pdf_viewer, "Bookend"), shadowOf(dialog).getMessage().toString());
        // The positive button opens the store's page for the viewer package, and that intent is
        // read from the activity's shadow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.calmera.bookend.bepdfviewer", shadowOf(activity).getNextStartedActivity().getDataString());

        // A viewer with versionCode 81 turns the answer from 106 to 107 and the dialog into
        // be_update_pdf_viewer, so 81 is too old for the SDK.
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "net.calmera.bookend.bepdfviewer";
        viewer.versionCode = 81;
        viewer.applicationInfo = new ApplicationInfo();
        viewer.applicationInfo.packageName = viewer.packageName;
        shadowOf(app.getPackageManager()).installPackage(viewer);

        assertViewFails(info, 107);
        assertEquals(app.getString(R.string.be_update_pdf_viewer), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void expiredContentWithSalesNavigationOffersTheSalesPage() throws Exception {
        File epub = new File(app.getFilesDir(), "dl-old");
        FileUtil.write(epub, new byte[] {'P', 'K'});
        // A sales-navigation row for the same download ID supplies the URL and the message that
        // the dialog appends to the expiry error.
        NaviSalesTable.insert(app, new NaviSalesRecord("dl-old", "http://127.0.0.1:18611/sales", "The new issue is out."));
        ContentInfo info = addContent("dl-old", 6, epub, "2000-01-01 00:00:00");

        // The long-past expiry makes the licence check refuse with 109.
        assertViewFails(info, 109);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.be_expiry_date_error) + "\n\nThe new issue is out.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the row's sales URL, and this intent is read from the application's
        // shadow, not the activity's.
        assertEquals("http://127.0.0.1:18611/sales", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private void assertViewFails(ContentInfo info, int code) {
        try {
            view(activity, info);
            // fail throws AssertionError, which the catch of BookendException lets through, so a
            // view that succeeds fails the test with this message.
            fail("viewing must stop with code " + code);
        } catch (BookendException e) {
            assertEquals(code, e.getReturnCode());
        }
    }

    /** The dialogs are posted to the main looper by the worker that runs the operation. */
    private static AlertDialog latestDialog() {
        // Idling first runs the work posted to the main looper, so the dialog exists and is
        // showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
