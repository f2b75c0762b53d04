package net.calmera.bookend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import net.calmera.bookend.R;
import net.calmera.bookend.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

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
                throw new AssertionError("timed out waiting for " + what);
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

    static Intent nextStarted(Activity a) {
        return Shadows.shadowOf(a).getNextStartedActivity();
    }
}
