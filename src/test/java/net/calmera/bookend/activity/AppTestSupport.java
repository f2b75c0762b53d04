package net.calmera.bookend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.api.ApiCommon;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.GetContentsParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDEndParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDStartParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.util.BookendUtil;
import net.calmera.bookend.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the screen tests: a fresh app, the stand-in server, waiting on the main looper. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Robolectric gives each test a new app and data folder but keeps static fields: drop the
     * app's and the SDK's singletons so each test starts as a fresh install.
     */
    static void freshApp() throws Exception {
        String[][] singletons = {
                {"net.calmera.bookend.BookendAppSetting", "instance"},
                {"net.calmera.bookend.BookendAppPref", "instance"},
                {"net.calmera.bookend.activity.WebBookShelfItemInfoManager", "_this"},
                {"net.calmera.bookend.asynctask.DownloadFromCloudLibraryTaskManager", "_this"},
                {"net.calmera.bookend.sdk.prefs.Preferences", "instance"},
                {"net.calmera.bookend.sdk.prefs.Preferences", "pref"},
                {"net.calmera.bookend.sdk.api.data.AppSetting", "_this"},
                {"net.calmera.bookend.sdk.api.DownloadManager", "_this"},
                {"net.calmera.bookend.sdk.db.ContentsDB", "_this"},
        };
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 18611), 1000);
        } catch (Exception e) {
            StubServer.ensureStarted();
        }
    }

    /** Runs the main looper (and lets background tasks go on) until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                StringBuilder dialogs = new StringBuilder();
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing()) {
                        dialogs.append(" [").append(texts(d.getWindow().getDecorView())).append(']');
                    }
                }
                throw new AssertionError("timed out waiting for " + what + "; dialogs:" + dialogs);
            }
            Thread.sleep(20);
        }
    }

    /** Lets queued background work and its posts to the main thread run for a moment. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app as the launcher does and waits until init and update check reach the home shelf. */
    static MainActivity launchHome(Intent intent) throws InterruptedException {
        final MainActivity a = (intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        waitUntil("home shelf", () -> a.findViewById(R.id.main_bookshelf) != null
                && a.findViewById(R.id.main_label_list) != null
                && ((android.widget.ListView) a.findViewById(R.id.main_label_list)).getAdapter() != null);
        settle();
        return a;
    }

    /** The newest AlertDialog still showing, or null. */
    static AlertDialog shownAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append(v.isShown() ? "|" : "(hidden)|");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Whether the view tree shows the text (TextView text containing it). */
    static boolean shows(View v, String text) {
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A showing dialog whose window shows the text, or null. */
    static Dialog dialogShowing(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    /** Waits for the dialog showing the text and presses one of its buttons. */
    static void pressInDialog(String text, int whichButton) throws InterruptedException {
        waitUntil("dialog " + text, () -> dialogShowing(text) != null);
        ((AlertDialog) dialogShowing(text)).getButton(whichButton).performClick();
        settle();
    }

    /** The last activity the app started (from any context), or null. */
    static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts an activity of the class, and gives its intent. */
    static Intent startedActivity(Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " started", () -> {
            Intent i = nextStarted();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A unique mail address for this run (the stand-in keeps its users). */
    static String newMail() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /** The PIN the stand-in "mailed" to the address last (its mail.txt in the data folder). */
    static String mailedPin(String mail) throws Exception {
        File f = new File(System.getProperty("stubserver.data", "target/stub-server-data"), "mail.txt");
        String pin = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.contains(" To: " + mail + " PIN: ")) {
                pin = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
        }
        return pin;
    }

    /** Signs in to the cloud library by mail and PIN through the SDK, as the registration form does. */
    static void signIn(Activity a) throws Exception {
        String mail = newMail();
        RegistAuthIDStartParam start = new RegistAuthIDStartParam();
        start.mail_address = mail;
        RegistAuthIDEndParam end = new RegistAuthIDEndParam();
        end.check_code = Bookend.RegistAuthIDStart(start).check_code;
        end.pin_code = mailedPin(mail);
        Bookend.RegistAuthIDEnd(end);
    }

    /** Syncs the cloud library as the cloud button does, without opening the cloud shelf. */
    static void sync(BookendActivity a) throws Exception {
        int before = Bookend.GetContents(allContents()).size();
        a.openCloudLibrary(0, false);
        waitUntil("sync", () -> {
            try {
                return Bookend.GetContents(allContents()).size() > before;
            } catch (Exception e) {
                return false;
            }
        });
        settle();
    }

    static GetContentsParam allContents() {
        GetContentsParam p = new GetContentsParam();
        p.sort_type = 4;
        p.filter_type = 0;
        p.size = -1;
        return p;
    }

    /** Behind the licence check: the test writes an unlimited licence into the app's DB. */
    static void licensed(ContentInfo c) {
        Context context = RuntimeEnvironment.getApplication();
        ContentsRecord r = ContentsTable.selectByDownloadID(context, c.download_id);
        r.setExpiry_date("9999-12-31 23:59:59");
        r.setBrowse(new CountData(CountData.UNLIMITED, CountData.UNLIMITED));
        r.setSharedDevice(new CountData(CountData.UNLIMITED, CountData.UNLIMITED));
        ContentsTable.update(context, r);
    }

    /**
     * Behind the licence check: the test stands in for a finished cloud download, storing the
     * stand-in's content file and thumbnail where the download puts them, with an unlimited licence.
     */
    static void downloaded(ContentInfo c) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        licensed(c);
        ContentsRecord r = ContentsTable.selectByDownloadID(context, c.download_id);
        File content = BookendUtil.createNewContentFile(context, c.file_type);
        File thumb = BookendUtil.createNewThumbnailFile(context, c.file_type);
        fetch(ApiCommon.getContentDownloadURL(r), content);
        fetch(ApiCommon.getThumbnailDownloadURL(r), thumb);
        r.setFile_path(content.getAbsolutePath());
        r.setThumb_path(thumb.getAbsolutePath());
        ContentsTable.update(context, r);
        ApiCommon.processContentAfterDownload(c.download_id);
    }

    private static void fetch(String url, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
