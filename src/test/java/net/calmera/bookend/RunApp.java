/*
 * Launches the app's main screen under Robolectric from a plain main method and reports what it
 * shows. main runs the single launch method through JUnitCore so the runner applies the class's
 * shadows and native graphics, then exits with a status taken from the result. launch starts the
 * in-process server only if nothing accepts a connection on the port, builds MainActivity, and
 * uses waitFor to idle the main looper until the shelf view and every list under it have adapters.
 * It then prints the shown texts of the window and of each showing dialog, collected depth-first,
 * and optionally draws both into one PNG.
 */
package net.calmera.bookend;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.activity.MainActivity;
import net.calmera.bookend.activity.ManagedDialogShadow;
import net.calmera.bookend.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (not a test: Surefire's *Test pattern skips it):
 * {@code mvn -q -B test-compile exec:java [-Dpng=shot.png]}. Starts MainActivity in Robolectric
 * with the stand-in server (started in-process when nothing answers on 127.0.0.1:18611), waits
 * until init and the update check have led to the home shelf, and prints the visible texts of the
 * screen (and of any dialog over it). With -Dpng=path it also writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Request.method runs only launch, through the RobolectricTestRunner named in @RunWith, so
        // @Config and @GraphicsMode take effect.
        Result result = new JUnitCore().run(Request.method(RunApp.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's main thread is not a daemon
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // A connection is tried first, so an already running server on that port is reused rather
        // than started twice.
        if (!answers()) {
            StubServer.ensureStarted();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 60 s for init and the update check to reach the shelf.
        waitFor(activity, R.id.main_bookshelf, 60000);

        System.out.println("== " + activity.getClass().getSimpleName());
        for (String s : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(s);
        }
        // Dialogs shown earlier may have been dismissed since, so only those still showing are
        // printed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("== dialog");
                for (String s : visibleTexts(d.getWindow().getDecorView())) {
                    System.out.println(s);
                }
            }
        }
        String png = System.getProperty("png");
        // An empty property counts as unset.
        if (png != null && png.length() > 0) {
            writePng(activity, png);
            System.out.println("== PNG written: " + png);
        }
    }

    private static boolean answers() {
        // A 1 s connect timeout; any failure, refusal or timeout alike, reads as no server.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 18611), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the view exists and the screen's lists have their adapters. */
    static void waitFor(Activity activity, int viewId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View v = activity.findViewById(viewId);
            // The view alone is not enough: its lists must also have their adapters.
            if (v != null && listsFilled(v)) {
                // let the tasks started with the shelf (labels, messages, dialogs) finish
                for (int i = 0; i < 20; i++) {
                    // 20 rounds of 50 ms add about 1 s of idling.
                    Thread.sleep(50);
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
                return;
            }
            Thread.sleep(50);
        }
        // The message gives the view's resource entry name rather than its number.
        throw new AssertionError("view not reached: " + activity.getResources().getResourceEntryName(viewId));
    }

    private static boolean listsFilled(View v) {
        // An AdapterView counts as filled once it has an adapter; its children are not examined.
        if (v instanceof AdapterView) {
            return ((AdapterView<?>) v).getAdapter() != null;
        }
        // Any other group is filled only when each descendant is; a leaf view or an empty group
        // counts as filled.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (!listsFilled(g.getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // An empty EditText is reported by its hint, in brackets.
            if (text.isEmpty() && v instanceof EditText && t.getHint() != null) {
                text = "[" + t.getHint() + "]";
            }
            // Texts that are blank after trimming are left out.
            if (!text.trim().isEmpty()) {
                out.add(text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static void writePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                // Each showing dialog is centred over the window: a 400 × 300 dialog on a 480 ×
                // 800 window is drawn at (40, 250).
                canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
