package net.calmera.bookend.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.InitParam;
import net.calmera.bookend.sdk.db.ContentsDB;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookend.stubs.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup for tests that run the SDK through Bookend.*: the stand-in server, a fresh SDK
 * state, InitApp as the app calls it, and licensed content written into the DB behind the licence
 * check (the stand-in's licence side always refuses).
 */
public final class SdkTestSupport {
    public static final int OWNER_ID = 1;

    private SdkTestSupport() {
    }

    /**
     * Starts the stand-in server (once per JVM) and clears what the SDK keeps in statics between
     * Robolectric tests: AppSetting, the preferences and the DB.
     */
    public static Context reset() throws IOException {
        StubServer.ensureStarted();
        Context ctx = RuntimeEnvironment.getApplication();
        AppSetting.clear();
        Preferences.getInstance(ctx).clearAll();
        ContentsDB.getInstance(ctx).reset();
        return ctx;
    }

    /** reset(), then InitApp for environment 1 (activation against the stand-in server). */
    public static Context initSdk() throws Exception {
        Context ctx = reset();
        InitParam p = new InitParam();
        p.environment = 1;
        p.owner_id = OWNER_ID;
        p.app_name = "Bookend";
        p.icon_id = android.R.drawable.ic_dialog_info;
        p.app_context = ctx;
        Bookend.InitApp(p);
        return ctx;
    }

    /** No active network, as NetworkUtil sees it. */
    public static void goOffline() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * A downloaded content with its licence, as a cloud download leaves it: expiry (or null for
     * none), views left (CountData.UNLIMITED for no limit), key (hex, or null). Returns it as the
     * shelf lists it.
     */
    public static ContentInfo addLicensedContent(String downloadId, int fileType, File file, String expiry,
                                                 int viewsLeft, String key) {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentsRecord r = new ContentsRecord();
        r.setDownload_id(downloadId);
        r.setContents_id("c-" + downloadId);
        r.setTitle("Title " + downloadId);
        r.setTypeByInt(fileType);
        r.setFile_path(file == null ? null : file.getAbsolutePath());
        r.setDownload_date(DateUtil.calendarToString(DateUtil.getNowUTC()));
        r.setExpiry_date(expiry);
        r.setOwner_password(key);
        r.setBrowse(new CountData(viewsLeft == CountData.UNLIMITED ? CountData.UNLIMITED : 10, viewsLeft));
        r.setPrint(new CountData(CountData.UNLIMITED, CountData.UNLIMITED));
        r.setSharedDevice(new CountData(1, 0));
        r.setDeleteFlag(false);
        r.setMain_view(0);
        ContentsTable.insert(ctx, r);
        return ApiCommon.getContentInfo(downloadId);
    }

    /**
     * A link ticket (types 50/51) in the app's files: with a hex key (type 51) the URL is AES/CBC
     * encrypted under it with a zero IV, as the link ticket format says.
     */
    public static File writeLinkTicket(String name, String contentsId, String url, String hexKey) throws Exception {
        String value = url;
        if (hexKey != null) {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.base16dec(hexKey, 16), "AES"), new IvParameterSpec(new byte[16]));
            value = Util.base64enc(c.doFinal(url.getBytes(StandardCharsets.UTF_8)));
        }
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        write(f, ("ContentsID=" + contentsId + "\nURL=" + value + "\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * A file in the stand-in's data folder (the "mails" with PINs, the latest app version). Fails
     * when the server answering on the port is another process's (another checkout's tests or
     * start command), whose folder this JVM can't see.
     */
    public static File serverDataFile(String name) throws IOException {
        File dir = new File(System.getProperty("stubserver.data", "target/stub-server-data"));
        File probe = new File(dir, "contents/probe-" + System.nanoTime());
        probe.getParentFile().mkdirs();
        write(probe, new byte[]{1});
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/contents/" + probe.getName()).openConnection();
            if (c.getResponseCode() != 200)
                throw new AssertionError("the stand-in server on " + StubServer.BASE + " belongs to another process");
            c.disconnect();
        } finally {
            probe.delete();
        }
        return new File(dir, name);
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
