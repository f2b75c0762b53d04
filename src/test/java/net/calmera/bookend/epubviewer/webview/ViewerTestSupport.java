/*
 * Builds the fixtures the viewer tests share: writeBook lays out an unpacked EPUB, encrypted with
 * CryptUtil when a key is given; open and intent start ViewerActivity with the extras listed
 * below; the other helpers act as the page's side of the JavaScript bridge and read back what the
 * viewer sent. RecordingWebView is a Robolectric shadow whose scripts list and debugging flag are
 * static, so they are shared by every WebView in the JVM. For that reason open clears the list
 * before each start, and takeScripts drains it under the list's own lock. A test can open the
 * viewer, make page(...) calls inside bridge(...), run idle() and then inspect takeScripts() or
 * lastUrl().
 */
package net.calmera.bookend.epubviewer.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.sdk.util.CryptUtil;
import net.calmera.bookend.sdk.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a small EPUB on disk, the viewer started with the extras the SDK sets, and the reader
 * page's side of the bridge (Robolectric's WebView runs no JavaScript: the tests call WebAppInterface
 * as the page would and read the scripts the viewer sent).
 */
class ViewerTestSupport {
    /**
     * A 16-byte key that tests can pass to writeBook and open for a protected book.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();

    /** Records every script the viewer hands to the WebView, and whether it opened the WebViews to remote debugging. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because the shadow is per WebView while tests read it through the class;
         * synchronized so scripts added from any thread are kept whole.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Static because setWebContentsDebuggingEnabled is static on WebView; it holds the last
         * value passed, and nothing in this file resets it.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void loadUrl(String url) {
            // The superclass call keeps ShadowWebView's record of the last loaded URL, which
            // lastUrl reads. Only javascript: URLs are recorded, with the scheme stripped, so
            // "javascript:foo()" is stored as "foo()".
            super.loadUrl(url);
            if (url.startsWith("javascript:")) {
                scripts.add(url.substring("javascript:".length()));
            }
        }
    }

    /** Writes an unpacked two-chapter EPUB into dir, each file encrypted as a protected book's when key != null. */
    static File writeBook(File dir, byte[] key) throws IOException {
        // container.xml points to OEBPS/content.opf, whose spine orders c1 before c2 and whose
        // manifest marks nav.xhtml as the navigation document.
        write(dir, "META-INF/container.xml", key, "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        write(dir, "OEBPS/content.opf", key, "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "version=\"3.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test Book</dc:title>"
                + "<dc:creator>A. Writer</dc:creator></metadata><manifest>"
                + "<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
        write(dir, "OEBPS/nav.xhtml", key, "<html><body><nav><ol><li><a href=\"c1.xhtml\">One</a></li>"
                + "<li><a href=\"c2.xhtml\">Two</a></li></ol></nav></body></html>");
        write(dir, "OEBPS/c1.xhtml", key, "<html><body><h1>One</h1><p>First chapter.</p></body></html>");
        write(dir, "OEBPS/c2.xhtml", key, "<html><body><h1>Two</h1><p>Second chapter.</p></body></html>");
        return dir;
    }

    /**
     * Paths are relative to dir and use forward slashes, as in an EPUB.
     */
    private static void write(File dir, String path, byte[] key, String text) throws IOException {
        File file = new File(dir, path);
        FileUtil.mkdir_p(file.getParentFile());
        byte[] data = text.getBytes("UTF-8");
        // Encryption applies to the UTF-8 bytes; with a null key those bytes are stored as they
        // are.
        FileUtil.write(file, key == null ? data : CryptUtil.encrypt(data, key));
    }

    /** Starts the viewer as BookendStartViewContentImpl.openByReadiumJSViewer does. */
    static ActivityController<ViewerActivity> open(String epubPath, int fileType, File settingFile, File cacheDir, byte[] key) {
        // Clears scripts left by an earlier test so that takeScripts sees only this viewer's
        // output; setup() brings the activity to the resumed state.
        RecordingWebView.scripts.clear();
        return Robolectric.buildActivity(ViewerActivity.class, intent(epubPath, fileType, settingFile, cacheDir, key)).setup();
    }

    static Intent intent(String epubPath, int fileType, File settingFile, File cacheDir, byte[] key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class);
        intent.putExtra("epubPath", epubPath);
        intent.putExtra("fileType", fileType);
        intent.putExtra("settingPath", settingFile.getAbsolutePath());
        intent.putExtra("cacheDirPath", cacheDir.getAbsolutePath());
        intent.putExtra("enableFreehandDrawing", true);
        intent.putExtra("enableTextMarker", true);
        intent.putExtra("showToolbarButtonTitle", true);
        intent.putExtra("pageAnimationType", 1);
        // For an unprotected book the key extra is left out entirely rather than put as null.
        if (key != null) {
            intent.putExtra("key", key);
        }
        return intent;
    }

    static MyWebView webView(Activity activity) {
        return (MyWebView) activity.findViewById(R.id.webView1);
    }

    /** The bridge object the viewer gave the page. */
    static WebAppInterface page(Activity activity) {
        // Returns the object the viewer registered under the name AndroidJSInterface.
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("AndroidJSInterface");
    }

    /** Makes a call as the page's calls arrive: on a thread of its own (the JavaScript bridge thread). */
    static void bridge(Runnable call) throws InterruptedException {
        // join makes the call synchronous for the test; anything the call posts to the main looper
        // waits for idle().
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    static String lastUrl(Activity activity) {
        return ((ShadowWebView) Shadow.extract(webView(activity))).getLastLoadedUrl();
    }

    /** The scripts sent since the last call, joined. */
    static String takeScripts() {
        // Holding the list's lock across the join and the clear keeps a script added by another
        // thread from being lost between the two.
        synchronized (RecordingWebView.scripts) {
            String all = String.join("\n", RecordingWebView.scripts);
            RecordingWebView.scripts.clear();
            return all;
        }
    }

    static void idle() {
        // Runs the tasks queued on the main looper, including those posted from the bridge thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idles so that the click's posted work is done before the test checks its effects.
        idle();
    }

    static String get(String url) throws IOException {
        // Reads the whole body at url as a UTF-8 string, copying 4096 bytes at a time;
        // try-with-resources closes the stream even when the copy throws.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            net.calmera.bookendlib.util.Util.copyStream(in, out, 4096);
            return out.toString("UTF-8");
        }
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(final String url) {
        // Only the URL varies; every request is a GET for a subframe, with no redirect, no gesture
        // and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
