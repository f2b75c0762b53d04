/*
 * Exercises ViewerActivity under Robolectric, with ViewerTestSupport.RecordingWebView as the
 * WebView shadow so the URL and the JavaScript the activity sends can be captured. Each test
 * writes a book into a TemporaryFolder with writeBook, optionally encrypted with KEY, and opens it
 * with open() or an intent. It then plays the page's side by calling WebAppInterface callbacks
 * through bridge(), and drains the main looper with idle() before checking views and scripts. A
 * bare takeScripts() call drops what was recorded before the step being checked. Small recursive
 * helpers at the end find views by type or by button text.
 */
package net.calmera.bookend.epubviewer.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Locale;
import java.util.Scanner;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.epubviewer.cache.CacheManager;
import net.calmera.bookend.epubviewer.data.FileType;
import net.calmera.bookend.epubviewer.webserver.WebServer;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.SdkTestSupport;
import net.calmera.bookend.sdk.api.param.StartViewContentParam;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static net.calmera.bookend.epubviewer.webview.ViewerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The RecordingWebView shadow is what lets lastUrl, takeScripts and RecordingWebView.debugging
 * report what the activity did to its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTestSupport.RecordingWebView.class)
public class ViewerActivityTest {
    /**
     * A fresh folder per test holds the book, the annotation file and the cache folders, so the
     * reopen test controls exactly which paths the two viewers share.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens an unencrypted book from a new book.unzip folder with type 6, a per-test annotation
     * file, a new cache folder and no key, and returns the set-up activity.
     */
    private ViewerActivity openPlainBook() throws Exception {
        File book = writeBook(tmp.newFolder("book.unzip"), null);
        return open(book.getAbsolutePath(), 6, new File(tmp.getRoot(), "annot/content-info.json"), tmp.newFolder("cache"), null).get();
    }

    @Test
    public void protectedBookOpenedThroughStartViewContentIsServedDecrypted() throws Exception {
        // behind the licence check: the test writes the licence (with the key its book is encrypted under) into the DB
        Context ctx = SdkTestSupport.initSdk();
        File book = writeBook(tmp.newFolder("book.unzip"), KEY);
        StartViewContentParam param = new StartViewContentParam();
        // Stores a licence for download id E with the key in hex from base16enc. After one
        // StartViewContent, the assertion below expects the remaining browse count to be 2 for the
        // 3 passed here, one lower.
        param.content_info = SdkTestSupport.addLicensedContent("E", 7, book, "9999-12-31 23:59:59", 3, Util.base16enc(KEY));
        // StartViewContent needs a caller activity; a bare Activity built by Robolectric serves.
        // The viewer intent it starts is then read back from the application's started-activity
        // queue.
        param.activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bookend.StartViewContent(param);
        Intent intent = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ContentsTable.selectByDownloadID(ctx, "E").getBrowse().getRemainingCount());

        // The recorded scripts are static, so they are cleared before this viewer is built and
        // only its output is checked.
        RecordingWebView.scripts.clear();
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        ViewerActivity a = viewer.get();

        String url = lastUrl(a);
        assertTrue(url, url.startsWith("file:///android_asset/cloud-reader-lite/index.html?"));
        String epub = Uri.parse(url).getQueryParameter("epub");
        assertTrue(epub, epub.matches("http://127\\.0\\.0\\.1:\\d+"));
        assertTrue(get(epub + "/OEBPS/content.opf").contains("<dc:title>Test Book</dc:title>"));
        // FLAG_SECURE must be set on the viewer's window while a protected book is shown.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // the page reaches neither files nor content URLs, and a release build's WebView can't be inspected
        assertTrue(!webView(a).getSettings().getAllowFileAccess() && !webView(a).getSettings().getAllowContentAccess());
        assertTrue(!RecordingWebView.debugging);

        // readerInitialized from the page makes the viewer send its reader config; the exact
        // protectTextCopy call is then looked for in the recorded scripts.
        bridge(() -> page(a).readerInitialized());
        idle();
        assertTrue(takeScripts().contains("BE_READIUM.setReadiumConfig('protectTextCopy', false, true);"));
        // readerViewCreated makes the viewer query the page; each query calls back into
        // AndroidJSInterface with its result, such as the rendition layout and package info.
        bridge(() -> page(a).readerViewCreated("{}"));
        idle();
        String scripts = takeScripts();
        assertTrue(scripts.contains("AndroidJSInterface.getRenditionLayoutResult(window.BE_READIUM.getRenditionLayout());"));
        assertTrue(scripts.contains("getPackageInfoResult"));

        // the decrypted book is served only while the viewer lives
        viewer.pause().stop().destroy();
        // After destroy, get() must throw IOException; reaching fail() would mean the decrypted
        // book is still being served.
        try {
            get(epub + "/OEBPS/content.opf");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void pageChangeGesturesAndSlider() throws Exception {
        ViewerActivity a = openPlainBook();
        WebAppInterface page = page(a);
        // In a pre-paginated book the text reads "current / max" and the slider runs from 0 to
        // max-1. With current 2 and max 5, that gives "2 / 5", a max of 4 and a progress of 1.
        bridge(() -> page.getRenditionLayoutResult("pre-paginated"));
        bridge(() -> page.updatePageInfoCompleted("{\"pageInfo\":{\"current\":2,\"max\":5}}"));
        idle();
        TextView text = a.findViewById(R.id.text_page);
        SeekBar seek = a.findViewById(R.id.seek_page);
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_control_layout).getVisibility());
        assertEquals("2 / 5", text.getText().toString());
        assertEquals(4, seek.getMax());
        assertEquals(1, seek.getProgress());

        // Drops earlier scripts so that only those sent for this pagination change remain; a
        // change also asks the page for its viewer settings again.
        takeScripts();
        bridge(() -> page.paginationChanged("{\"pageInfo\":{\"current\":3,\"max\":5}}"));
        idle();
        assertEquals("3 / 5", text.getText().toString());
        assertTrue(takeScripts().contains("getViewerSettingsResult"));

        Locale locale = Locale.getDefault();
        // The German locale uses a comma as the decimal separator, yet the openPage argument must
        // still read 5.00 with a dot so the script stays valid.
        Locale.setDefault(Locale.GERMANY);  // a comma as the decimal separator
        try {
            // Progress 4 maps to page 5, progress plus one. The text follows at once, and the
            // openPage script is checked after onStopTrackingTouch is called directly through the
            // shadow's listener.
            seek.setProgress(4);
            assertEquals("5 / 5", text.getText().toString());
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            assertTrue(takeScripts().contains("window.BE_READIUM.openPage(5.00)"));
        } finally {
            // Restores the default locale in finally so later tests in the same JVM are not
            // formatted in German.
            Locale.setDefault(locale);
        }

        // a swipe from right to left turns to the right-hand page; a tap shows the controls
        touch(a, 600, 100);
        // touch(a, 600, 100) moves from x 600 to 100, right to left, and sends openPageRight;
        // after the swipe the control bar is INVISIBLE.
        assertTrue(takeScripts().contains("READIUM.reader.openPageRight()"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.control_up).getVisibility());
        // Equal start and end x make a tap, which brings the controls back to VISIBLE.
        touch(a, 300, 300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.control_up).getVisibility());

        // In a reflowable book the page info is a percentage: current 42 of max 100 shows "42.00%"
        // with progress 42.
        bridge(() -> page.getRenditionLayoutResult("reflowable"));
        bridge(() -> page.paginationChanged("{\"pageInfo\":{\"current\":42,\"max\":100}}"));
        idle();
        assertEquals("42.00%", text.getText().toString());
        assertEquals(42, seek.getProgress());

        // in a right-to-left book the slider's left end is the book's end
        bridge(() -> page.getPageDirectionResult("RTL"));
        idle();
        takeScripts();
        // The press goes to the slider's parent bar, so it passes through the bar before reaching
        // the slider. In an RTL book a press at the left end of the track gives progress 100 and
        // sends openPage(100.00).
        ViewGroup bar = (ViewGroup) seek.getParent();
        long t = SystemClock.uptimeMillis();
        // x is the left end of the track (the slider's left plus its left padding), and y is its
        // vertical middle.
        float x = seek.getLeft() + seek.getPaddingLeft(), y = seek.getTop() + seek.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(100, seek.getProgress());
        assertTrue(takeScripts().contains("window.BE_READIUM.openPage(100.00)"));
    }

    /**
     * Sends a DOWN at fromX and an UP 50 ms later at toX, both at y 200, straight to the viewer's
     * web view, then drains the looper. Equal x values make a tap and differing ones a horizontal
     * swipe.
     */
    private static void touch(ViewerActivity a, float fromX, float toX) {
        MyWebView view = webView(a);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    @Test
    public void tocAndBookmarksInTheDrawer() throws Exception {
        ViewerActivity a = openPlainBook();
        WebAppInterface page = page(a);
        bridge(() -> page.getRenditionLayoutResult("pre-paginated"));
        // Three top-level entries are sent. The one whose text is the string "null" and which has
        // no page is left out, and the nested One.1 gets its own row, so the list is One, One.1,
        // Two.
        bridge(() -> page.getTocObject("[{\"text\":\"One\",\"url\":\"c1.xhtml\",\"page\":1,\"child\":[{\"text\":\"One.1\",\"url\":\"c1.xhtml#s\",\"page\":1}]},"
                + "{\"text\":\"null\",\"url\":\"x.xhtml\"},{\"text\":\"Two\",\"url\":\"c2.xhtml\",\"page\":2}]"));
        idle();
        click(a, R.id.button_left_drawer1);
        ListView list = find(a.findViewById(android.R.id.content), ListView.class);
        assertTrue(list.isShown());
        assertEquals(3, list.getAdapter().getCount());
        // A child row is indented by four spaces and ends with two spaces, "p." and its page.
        assertEquals("    One.1  p. 1", rowText(list, 1));
        takeScripts();
        // Row 2 is Two; its page goes into the script as 2.0, and choosing an item closes the
        // drawer.
        shadowOf(list).performItemClick(2);
        assertTrue(takeScripts().contains("window.BE_READIUM.openTocItem({text:\"Two\", url:\"c2.xhtml\", page:2.0})"));
        assertTrue(!list.isShown());

        // The first press adds a bookmark with an empty title to the current page and asks the
        // page for all bookmarks.
        click(a, R.id.button_bookmark2);
        String scripts = takeScripts();
        assertTrue(scripts.contains("window.BE_READIUM.addBookmarkToCurrentPage(\"\");"));
        assertTrue(scripts.contains("AndroidJSInterface.getAllBookmarks("));
        // One bookmark on c2, page 2. Reported as the current page's bookmark, it switches the
        // button's drawable to ep_bookmarked.
        String bookmarks = "[{\"id\":\"b1\",\"idref\":\"c2\",\"elementCfi\":\"pos:0.0000\",\"title\":\"\",\"created\":\"2026-01-02 03:04:05\",\"page\":2}]";
        bridge(() -> page.getBookmarkOfCurrentPage(bookmarks));
        bridge(() -> page.getAllBookmarks(bookmarks));
        idle();
        ImageButton button = a.findViewById(R.id.button_bookmark2);
        assertEquals(R.drawable.ep_bookmarked, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Bookmarks are a tab in the same drawer. A row shows the created time, two spaces and the
        // page, and choosing it opens its idref and elementCfi.
        click(a, R.id.button_left_drawer2);
        tab(a, R.string.ep_drawer_bookmarks).performClick();
        assertEquals("2026-01-02 03:04:05  p. 2", rowText(list, 0));
        shadowOf(list).performItemClick(0);
        assertTrue(takeScripts().contains("window.BE_READIUM.openPage({idref: \"c2\", elementCfi: \"pos:0.0000\"})"));

        // Pressed on a bookmarked page, the same button sends removeBookmarkOfCurrentPage instead
        // of adding one.
        click(a, R.id.button_bookmark2);
        assertTrue(takeScripts().contains("window.BE_READIUM.removeBookmarkOfCurrentPage();"));
    }

    @Test
    public void searchInTheDrawerAndLinkBack() throws Exception {
        ViewerActivity a = openPlainBook();
        WebAppInterface page = page(a);
        bridge(() -> page.getRenditionLayoutResult("reflowable"));
        // A reflowable book with max 100, so search hits are listed with their page as a
        // percentage.
        bridge(() -> page.updatePageInfoCompleted("{\"pageInfo\":{\"current\":0,\"max\":100}}"));
        idle();
        // The keyword field is found by type; the view next to it in the same parent, child 1,
        // starts the search.
        click(a, R.id.button_search2);
        EditText keyword = find(a.findViewById(android.R.id.content), EditText.class);
        assertTrue(keyword.isShown());
        keyword.setText("chapter");
        takeScripts();
        ((ViewGroup) keyword.getParent()).getChildAt(1).performClick();
        String scripts = takeScripts();
        assertTrue(scripts.contains("window.BE_READIUM.search(\"chapter\", {htmlText: true});"));
        assertTrue(scripts.contains("AndroidJSInterface.getSearchResult("));
        // completed false keeps the viewer polling: after 500 ms of looper time it asks the page
        // for getSearchResult again.
        bridge(() -> page.getSearchResult("{\"keyword\":\"chapter\",\"completed\":false,\"items\":[{\"cfi\":{\"idref\":\"c1\","
                + "\"elementCfi\":\"pos:0.1000\"},\"page\":10.5,\"text\":\"First chapter.\"}]}"));
        idle();
        ListView list = find(a.findViewById(android.R.id.content), ListView.class);
        // The row shows the hit text, two spaces and page 10.5 as "10.5%".
        assertEquals("First chapter.  10.5%", rowText(list, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(takeScripts().contains("AndroidJSInterface.getSearchResult("));
        shadowOf(list).performItemClick(0);
        assertTrue(takeScripts().contains("window.BE_READIUM.openSearchResult({cfi: {idref: \"c1\", elementCfi: \"pos:0.1000\"}, page: 10.5})"));

        // A link click reports the position it left from in currentCfi. The link-back bar then
        // appears, and its button returns to that CFI and sets the bar to GONE.
        bridge(() -> page.linkClicked("{\"href\":\"c2.xhtml\",\"type\":2,\"currentCfi\":{\"idref\":\"c1\",\"elementCfi\":\"pos:0.2000\"}}"));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.link_back_layout).getVisibility());
        click(a, R.id.button_link_back);
        assertTrue(takeScripts().contains("window.BE_READIUM.openPage({idref: \"c1\", elementCfi: \"pos:0.2000\"})"));
        assertEquals(View.GONE, a.findViewById(R.id.link_back_layout).getVisibility());
    }

    @Test
    public void freehandMemoAndMediaOverlay() throws Exception {
        ViewerActivity a = openPlainBook();
        WebAppInterface page = page(a);
        bridge(() -> page.getRenditionLayoutResult("pre-paginated"));
        bridge(() -> page.updatePageInfoCompleted("{\"pageInfo\":{\"current\":1,\"max\":2}}"));
        idle();
        // The freehand memo button is visible once a pre-paginated book has reported its page
        // info.
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_freehand_memo_layout).getVisibility());
        takeScripts();
        // Starting drawing sends startDrawing and shows a Done button in the bottom control bar.
        // drawingStarted from the page then makes the viewer ask for the drawing settings.
        click(a, R.id.button_freehand_memo2);
        assertTrue(takeScripts().contains("window.BE_READIUM.startDrawing({showDialog:false});"));
        Button done = findText(a.findViewById(R.id.control_down), a.getString(R.string.ep_drawing_done));
        assertTrue(done.isShown());
        bridge(() -> page.drawingStarted());
        idle();
        assertTrue(takeScripts().contains("AndroidJSInterface.getDrawingSetting("));
        // While drawing, the back key sends stopDrawing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(takeScripts().contains("window.BE_READIUM.stopDrawing();"));
        bridge(() -> page.drawingFinished());
        // After drawingFinished the looper is advanced 500 ms; by then the viewer has asked for
        // all drawing data and hidden the Done button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(takeScripts().contains("AndroidJSInterface.getAllDrawingData("));
        assertTrue(!done.isShown());

        // The media-overlay button works once the page reports availability. The dialog's first
        // Button is play/pause, and its label turns to pause only after the page's
        // mediaOverlayAudioPlayed callback.
        bridge(() -> page.mediaOverlayAvailable("true"));
        idle();
        click(a, R.id.button_mediaoverlay2);
        Button play = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class);
        assertEquals(a.getString(R.string.ep_mediaoverlay_play), play.getText().toString());
        play.performClick();
        assertTrue(takeScripts().contains("BE_READIUM.playMediaOverlay();"));
        bridge(() -> page.mediaOverlayAudioPlayed("{}"));
        idle();
        assertEquals(a.getString(R.string.ep_mediaoverlay_pause), play.getText().toString());
        play.performClick();
        assertTrue(takeScripts().contains("BE_READIUM.pauseMediaOverlay();"));
    }

    @Test
    public void textMarkerIsAddedAndDeleted() throws Exception {
        ViewerActivity a = openPlainBook();
        WebAppInterface page = page(a);
        // The selection from the page is kept first. The action-mode menu, given as the RoboMenu,
        // then holds the marker item, which opens a colour dialog.
        bridge(() -> page.textSelected("{\"spineItem\":{\"index\":1},\"startCfi\":\"3:0\",\"endCfi\":\"3:6\"}"));
        final RoboMenu menu = new RoboMenu(a);
        a.onActionModeStarted(actionMode(menu));
        menu.findMenuItem(a.getString(R.string.ep_text_marker)).click();
        idle();
        // Picking yellow sends addTextMarker with the kept spine index and CFIs and opacity 0.7,
        // then asks for all markers.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ep_text_marker_yellow).performClick();
        String scripts = takeScripts();
        assertTrue(scripts, scripts.contains("window.BE_READIUM.addTextMarker({'spineItemIndex':1, 'startCfi':\"3:0\", "
                + "'endCfi':\"3:6\", 'color':\"yellow\", 'opacity':0.7});"));
        assertTrue(scripts.contains("AndroidJSInterface.getAllTextMarkers("));

        // A row shows the marker text, two spaces and its page as a percentage with one decimal,
        // so 55 gives "55.0%"; choosing it opens the idref at the marker's startCfi.
        String marker = "{\"id\":\"m1\",\"idref\":\"c2\",\"text\":\"Second\",\"startCfi\":\"3:0\",\"endCfi\":\"3:6\","
                + "\"color\":\"yellow\",\"opacity\":0.7,\"created\":\"2026-01-02 03:04:05\",\"page\":55}";
        bridge(() -> page.getAllTextMarkers("[" + marker + "]"));
        idle();
        click(a, R.id.button_left_drawer1);
        tab(a, R.string.ep_drawer_text_markers).performClick();
        ListView list = find(a.findViewById(android.R.id.content), ListView.class);
        assertEquals("Second  55.0%", rowText(list, 0));
        takeScripts();
        shadowOf(list).performItemClick(0);
        assertTrue(takeScripts().contains("window.BE_READIUM.openPage({idref: \"c2\", elementCfi: \"3:0\"})"));

        // Selecting an existing marker brings up a delete question, and its positive button sends
        // deleteTextMarker with the marker's id.
        bridge(() -> page.textMarkerSelected("{\"highlightItem\":" + marker + "}"));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ep_text_marker_delete), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(takeScripts().contains("window.BE_READIUM.deleteTextMarker({'id':\"m1\"});"));
    }

    /**
     * A minimal ActionMode whose only working member is getMenu. It returns the given menu, so the
     * items the viewer adds land in the RoboMenu the test inspects; every other member does
     * nothing or returns null.
     */
    private static ActionMode actionMode(final Menu menu) {
        return new ActionMode() {
            public void setTitle(CharSequence title) { }
            public void setTitle(int resId) { }
            public void setSubtitle(CharSequence subtitle) { }
            public void setSubtitle(int resId) { }
            public void setCustomView(View view) { }
            public void invalidate() { }
            public void finish() { }
            public Menu getMenu() { return menu; }
            public CharSequence getTitle() { return null; }
            public CharSequence getSubtitle() { return null; }
            public View getCustomView() { return null; }
            public MenuInflater getMenuInflater() { return null; }
        };
    }

    @Test
    public void settingsDialogAndBookInformation() throws Exception {
        ViewerActivity a = openPlainBook();
        WebAppInterface page = page(a);
        // The setting button is disabled before the page has reported layout, writing mode,
        // package info and settings, and enabled after.
        assertTrue(!a.findViewById(R.id.button_setting2).isEnabled());
        bridge(() -> page.getRenditionLayoutResult("reflowable"));
        bridge(() -> page.getVerticalWritingResult("false"));
        bridge(() -> page.getPackageInfoResult("{\"title\":\"Test Book\",\"author\":\"A. Writer\"}"));
        bridge(() -> page.getViewerSettingsResult("{\"font-size\":100,\"theme\":\"default\",\"view-mode\":\"auto\",\"zoom-style\":\"fit-screen\",\"zoom\":100,\"zoom-default\":100}"));
        idle();
        assertTrue(a.findViewById(R.id.button_setting2).isEnabled());

        // For a reflowable book the zoom row is GONE and the view-mode row is shown. Font plus
        // steps 100 to 110 and sends setFontSize(110).
        settingMenu(a, R.id.ep_setting_button_layout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_zoom).getVisibility());
        takeScripts();
        dialog.findViewById(R.id.button_font_plus).performClick();
        assertEquals("110", ((TextView) dialog.findViewById(R.id.text_font_value)).getText().toString());
        assertTrue(takeScripts().contains("window.BE_READIUM.setFontSize(110)"));
        // Spinner position 2 is the night theme, which is sent once the looper runs the selection.
        Spinner theme = dialog.findViewById(R.id.spinner_theme);
        theme.setSelection(2);
        idle();
        assertTrue(takeScripts().contains("window.BE_READIUM.setTheme(\"night\")"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_view_mode).getVisibility());
        dialog.dismiss();

        // The book information dialog takes its title from getPackageInfoResult, and the publisher
        // row, absent from that info, is hidden.
        settingMenu(a, R.id.ep_content_info_button_layout);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Test Book", ((TextView) dialog.findViewById(R.id.info_item_title).findViewById(R.id.item_value)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.info_item_publisher).getVisibility());
        dialog.dismiss();

        // fixed-layout books have no font size or theme
        bridge(() -> page.getRenditionLayoutResult("pre-paginated"));
        settingMenu(a, R.id.ep_setting_button_layout);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_font).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_theme).getVisibility());
    }

    @Test
    public void settingsDialogOpensBeforeTheWritingDirectionIsKnown() throws Exception {
        ViewerActivity a = openPlainBook();
        WebAppInterface page = page(a);
        // The settings dialog must open, with its view-mode row shown, even though
        // getVerticalWritingResult was never called.
        bridge(() -> page.getRenditionLayoutResult("reflowable"));
        bridge(() -> page.getViewerSettingsResult("{\"font-size\":100,\"theme\":\"default\",\"view-mode\":\"auto\",\"zoom-style\":\"fit-screen\",\"zoom\":100,\"zoom-default\":100}"));
        idle();
        settingMenu(a, R.id.ep_setting_button_layout);
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_view_mode).getVisibility());
    }

    /**
     * Presses the setting button, clicks the given item in the latest popup window, and drains the
     * looper so that the resulting dialog is shown.
     */
    private static void settingMenu(ViewerActivity a, int item) {
        click(a, R.id.button_setting2);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        idle();
    }

    @Test
    public void settingsAndAnnotationsAreKeptAcrossAReopen() throws Exception {
        File book = writeBook(tmp.newFolder("book.unzip"), null);
        // The annotation file lies in a folder d1 that does not exist yet, so saving it must
        // create that folder; both viewers use this path.
        File setting = new File(tmp.getRoot(), "annot/d1/content-info.json");
        ActivityController<ViewerActivity> first = open(book.getAbsolutePath(), 6, setting, tmp.newFolder("cache"), null);
        final WebAppInterface page = page(first.get());
        // State reported while the first viewer is open: settings with a current page, one
        // bookmark, two markers with m2 lacking an opacity, and drawing data for two pages, the
        // first empty.
        bridge(() -> page.getViewerSettingsResult("{\"font-size\":120,\"theme\":\"night\",\"currentPage\":{\"idref\":\"c2\",\"elementCfi\":\"pos:0.5000\"},"
                + "\"view-mode\":\"single\",\"zoom-style\":\"fit-screen\",\"zoom\":100,\"zoom-default\":100}"));
        bridge(() -> page.getAllBookmarks("[{\"id\":\"b1\",\"idref\":\"c1\",\"elementCfi\":\"pos:0.0000\",\"title\":\"Mine\",\"created\":\"2026-01-02 03:04:05\",\"page\":1}]"));
        bridge(() -> page.getAllTextMarkers("[{\"id\":\"m1\",\"idref\":\"c2\",\"text\":\"Second\",\"startCfi\":\"3:0\",\"endCfi\":\"3:6\","
                + "\"color\":\"blue\",\"opacity\":0.7,\"created\":\"2026-01-02 03:04:05\",\"page\":2},"
                + "{\"id\":\"m2\",\"idref\":\"c1\",\"text\":\"One\",\"startCfi\":\"2:0\",\"endCfi\":\"2:3\",\"color\":\"red\",\"created\":\"2026-01-02 03:04:06\",\"page\":1}]"));
        bridge(() -> page.getAllDrawingData("[[],[{\"color\":\"#ff0000\",\"weight\":2,\"points\":[[0.1,0.2]]}]]"));
        idle();
        // Destroying the first viewer must leave the setting file written.
        first.pause().stop().destroy();
        assertTrue(setting.exists());

        // A new cache folder means only the setting file carries state across. The reader URL
        // takes goto, font-size, theme and view-mode from it.
        ViewerActivity a = open(book.getAbsolutePath(), 6, setting, tmp.newFolder("cache2"), null).get();
        Uri url = Uri.parse(lastUrl(a));
        assertEquals("{\"idref\":\"c2\",\"elementCfi\":\"pos:0.5000\"}", url.getQueryParameter("goto"));
        assertEquals("120", url.getQueryParameter("font-size"));
        assertEquals("night", url.getQueryParameter("theme"));
        assertEquals("single", url.getQueryParameter("view-mode"));
        takeScripts();
        // After readerViewCreated the saved bookmarks, markers and drawings are sent back as JSON
        // strings inside JSON.parse, which is why their quotes appear escaped.
        bridge(() -> page(a).readerViewCreated("{}"));
        idle();
        String scripts = takeScripts();
        assertTrue(scripts, scripts.contains("window.BE_READIUM.setBookmarks(JSON.parse(") && scripts.contains("\\\"title\\\":\\\"Mine\\\""));
        assertTrue(scripts.contains("window.BE_READIUM.setTextMarkers(JSON.parse(") && scripts.contains("\\\"color\\\":\\\"blue\\\""));
        assertTrue(scripts.contains("\\\"id\\\":\\\"m2\\\""));
        assertTrue(scripts.contains("window.BE_READIUM.setAllDrawingData(JSON.parse(") && scripts.contains("#ff0000"));
    }

    @Test
    public void readingLogIsCollectedIntoTheLogFile() throws Exception {
        File book = writeBook(tmp.newFolder("book.unzip"), null);
        File log = new File(tmp.getRoot(), "readinglog.txt");
        Intent intent = intent(book.getAbsolutePath(), 6, new File(tmp.getRoot(), "annot/content-info.json"), tmp.newFolder("cache"), null);
        // Analytics logging is switched on by intent extras; readerViewCreated then starts
        // collection in the page.
        intent.putExtra("enableAnalyticsLog", true);
        intent.putExtra("analyticsLogFilePath", log.getAbsolutePath());
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        WebAppInterface page = page(viewer.get());
        takeScripts();
        bridge(() -> page.readerViewCreated("{}"));
        idle();
        assertTrue(takeScripts().contains("window.BE_READIUM.startCollectAnalyticsLog();"));
        // Pausing asks the page for its log with clear:true and passes it to getAnalyticsLog.
        viewer.pause();
        assertTrue(takeScripts().contains("var logData = window.BE_READIUM.getAnalyticsLog({clear:true});AndroidJSInterface.getAnalyticsLog(logData);"));
        // Three chunks arrive: one without a trailing newline, one empty, and one ending in a
        // newline. The file must hold exactly two lines, each ending in one newline, so a missing
        // newline is added and the empty chunk adds nothing.
        bridge(() -> page.getAnalyticsLog("2026-01-02 03:04:05\tpage\tc1\t0.00"));
        bridge(() -> page.getAnalyticsLog(""));
        bridge(() -> page.getAnalyticsLog("2026-01-02 03:05:00\tpage\tc2\t50.00\n"));
        assertEquals("2026-01-02 03:04:05\tpage\tc1\t0.00\n2026-01-02 03:05:00\tpage\tc2\t50.00\n",
                new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void streamedProtectedBookIsCachedAndServedFromTheCache() throws Exception {
        // A second WebServer serves the encrypted book as a remote distribution. The viewer opens
        // it by URL with type 33 and KEY, and the reader URL points straight at that server.
        WebServer host = WebServer.createInstance();
        host.setRootDirPath(writeBook(tmp.newFolder("dist"), KEY).getAbsolutePath());
        host.setFileType(FileType.EPUB);
        String epubUrl = "http://127.0.0.1:" + host.getPort();
        ViewerActivity a = open(epubUrl, 33, new File(tmp.getRoot(), "annot/content-info.json"), new File(tmp.getRoot(), "epubs/d1"), KEY).get();
        assertEquals(epubUrl, Uri.parse(lastUrl(a)).getQueryParameter("epub"));

        TextView progress = a.findViewById(R.id.cache_progress_text);
        String done = a.getString(R.string.ep_cache_loading) + ": 5 / 5";
        // The cache fills in the background; the loop polls up to 200 times every 50 ms (about 10
        // s) until the progress reads 5 / 5.
        for (int i = 0; i < 200 && !progress.getText().toString().equals(done); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(done, progress.getText().toString());
        String chapter = epubUrl + "/OEBPS/c1.xhtml";
        assertTrue(CacheManager.getInstance().getCacheFilePathForUrl(chapter).isFile());

        // With the distribution server stopped, the WebView client must answer the chapter from
        // the cache, decrypted, with status 200 and the XHTML MIME type.
        host.stop();
        WebViewClient client = shadowOf(webView(a)).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(webView(a), request(chapter));
        assertEquals(200, response.getStatusCode());
        assertEquals("application/xhtml+xml", response.getMimeType());
        // A Scanner delimited by \A reads the whole stream as one token.
        assertTrue(new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next().contains("First chapter."));
    }

    @Test
    public void cacheFileThatCannotBeWrittenLeavesNoMarker() throws Exception {
        WebServer host = WebServer.createInstance();
        host.setRootDirPath(writeBook(tmp.newFolder("dist"), null).getAbsolutePath());
        String chapter = "http://127.0.0.1:" + host.getPort() + "/OEBPS/c1.xhtml";
        CacheManager cache = CacheManager.getInstance();
        cache.clearData();
        cache.setCacheDirPath(tmp.newFolder("epubs").getAbsolutePath());
        // a folder where the cache file goes: copying the download there fails (as on a full disk)
        File cacheFile = cache.getCacheFilePathForUrl(chapter);
        cacheFile.mkdirs();
        // Runs twice, so a mark left by the first failure would show on the second attempt. Each
        // time, createUrlCache must throw IOException and leave the file not marked as in
        // progress.
        for (int i = 0; i < 2; i++) {
            try {
                cache.createUrlCache(chapter);
                fail();
            } catch (IOException expected) {
            }
            assertTrue(!cache.isProcessingCreateCacheFile(cacheFile));
        }
        host.stop();
    }

    @Test
    public void missingRequiredFileEndsInItsErrorMessage() throws Exception {
        File book = writeBook(tmp.newFolder("book.unzip"), null);
        // Without content.opf the local server answers 404 for it, as the direct request checks.
        new File(book, "OEBPS/content.opf").delete();
        ViewerActivity a = open(book.getAbsolutePath(), 6, new File(tmp.getRoot(), "annot/content-info.json"), tmp.newFolder("cache"), null).get();
        String opf = Uri.parse(lastUrl(a)).getQueryParameter("epub") + "/OEBPS/content.opf";
        assertEquals(404, ((HttpURLConnection) new URL(opf).openConnection()).getResponseCode());
        WebViewClient client = shadowOf(webView(a)).getWebViewClient();
        WebResourceResponse notFound = new WebResourceResponse("text/plain", null, 404, "Not Found", null, null);
        // A 404 for an optional file such as cover.png shows no dialog, while the 404 for
        // content.opf brings up the error, whose OK finishes the activity.
        client.onReceivedHttpError(webView(a), request(opf.replace("content.opf", "cover.png")), notFound);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedHttpError(webView(a), request(opf), notFound);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ep_required_epub_file_missing), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        // a streamed book whose distribution lacks the file
        String epubUrl = "http://127.0.0.1:" + WebServer.createInstance().getPort();
        // A new WebServer's port gives the distribution URL, and type 32 streams from it. The
        // client's 404 for container.xml brings up the streaming variant of the message.
        ViewerActivity s = open(epubUrl, 32, new File(tmp.getRoot(), "annot/content-info.json"), tmp.newFolder("epubs"), null).get();
        WebViewClient streamClient = shadowOf(webView(s)).getWebViewClient();
        assertEquals(404, streamClient.shouldInterceptRequest(webView(s), request(epubUrl + "/META-INF/container.xml")).getStatusCode());
        idle();
        assertEquals(s.getString(R.string.ep_required_epub_file_missing_for_streaming),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Builds the row view for a position from the adapter and reads its text; the rows are
     * expected to be TextViews.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Drawer tabs are Buttons inside the first HorizontalScrollView under the content view,
     * matched by their title string.
     */
    private static Button tab(ViewerActivity a, int titleId) {
        return findText(find(a.findViewById(android.R.id.content), HorizontalScrollView.class), a.getString(titleId));
    }

    /**
     * Depth-first search for the first Button whose text equals the given text, or null if none
     * does. The loop tests instanceof before each cast, so a leaf view ends the loop at once.
     */
    private static Button findText(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first and pre-order: returns the view itself if it has the type, else the first match
     * among its descendants in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
