/*
 * Checks the home shelf once the three cloud books are present locally. Before each test the app
 * signs in and syncs, and for each content the test fetches the file and thumbnail from the local
 * server and writes an unlimited licence, then redraws and waits for three grid items. The tests
 * read titles from the grid and list adapters, whose items are maps with a "title" key, and find
 * dialogs by the text they show.
 */
package net.calmera.bookend.activity;

import static net.calmera.bookend.activity.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.view.BookshelfView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home shelf: books after a sync, grid/list, sort, labels, opening, details and put back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class HomeShelfTest {

    private MainActivity home;

    /** Signs in, syncs and "downloads" the stand-in's three books behind the licence check. */
    @Before
    public void shelfWithBooks() throws Exception {
        freshApp();
        home = launchHome(null);
        signIn(home);
        sync(home);
        for (ContentInfo c : Bookend.GetContents(allContents())) {
            downloaded(c);
        }
        // Rebuilds the shelf from the DB, which now holds the fetched books.
        home.updateBookshelf(true);
        waitUntil("books on the grid", () -> grid().getAdapter() != null && grid().getAdapter().getCount() == 3);
    }

    /**
     * Looked up on each call because a reload can replace the BookshelfView.
     */
    private BookshelfView grid() {
        return (BookshelfView) home.findViewById(R.id.main_thumbnail);
    }

    private List<String> listTitles() {
        List<String> titles = new ArrayList<String>();
        Adapter a = ((ListView) home.findViewById(R.id.main_list)).getAdapter();
        // A null adapter yields an empty list, so a wait on the titles just retries.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            titles.add((String) ((Map<?, ?>) a.getItem(i)).get("title"));
        }
        return titles;
    }

    @Test
    public void gridListToggleSortAndLabelDrawer() throws Exception {
        // grid to list: the button saves the mode and the list shows the three titles
        home.findViewById(R.id.change_shelf_button).performClick();
        waitUntil("list", () -> listTitles().size() == 3);
        // One toggle from the grid stores ShelfMode 1 in the "Settings" preferences.
        assertEquals(1, home.getSharedPreferences("Settings", 0).getInt("ShelfMode", 0));

        // sort dialog: title Z-A
        home.findViewById(R.id.menu_button).performClick();
        waitUntil("sort dialog", () -> dialogShowing(home.getString(R.string.menu_sort)) != null);
        ((Spinner) dialogShowing(home.getString(R.string.menu_sort)).findViewById(R.id.spinner_sort_type)).setSelection(2);
        pressInDialog(home.getString(R.string.menu_sort), DialogInterface.BUTTON_POSITIVE);
        waitUntil("sorted list", () -> listTitles().equals(java.util.Arrays.asList("Sample PDF", "Sample Link", "Sample EPUB")));

        // label drawer: the stand-in's label, and choosing it names the shelf
        home.findViewById(R.id.main_drawer_icon).performClick();
        ListView labels = (ListView) home.findViewById(R.id.main_label_list);
        // Stays -1 if "Samples" is not listed, which fails the assertion below; if it is listed
        // more than once, the last match wins.
        int samples = -1;
        for (int i = 0; i < labels.getAdapter().getCount(); i++) {
            if ("Samples".equals(labels.getAdapter().getItem(i))) {
                samples = i;
            }
        }
        assertTrue("label listed", samples >= 0);
        labels.performItemClick(null, samples, samples);
        // Choosing the label puts its name in the title bar; all three books carry it, so the list
        // still has 3 titles.
        waitUntil("label chosen", () -> "Samples".equals(((TextView) home.findViewById(R.id.main_title_text)).getText().toString())
                && listTitles().size() == 3);
    }

    @Test
    public void openingALinkBookGoesToItsPage() throws Exception {
        int pos = -1;
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            if ("Sample Link".equals(((Map<?, ?>) grid().getAdapter().getItem(i)).get("title"))) {
                pos = i;
            }
        }
        // A link book opens as ACTION_VIEW on its page URL on the server, not in a reader.
        grid().performItemClick(null, pos, pos);
        waitUntil("browser opened", () -> {
            Intent i = nextStarted();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction())
                    && "http://127.0.0.1:18611/contents/link.html".equals(i.getDataString());
        });
    }

    /** Details, then put back: returning the book goes to the licence server, which the stand-in makes refuse. */
    @Test
    public void detailAndPutBack() throws Exception {
        // a date that came without its time is shown as it came
        for (ContentInfo c : Bookend.GetContents(allContents())) {
            ContentsRecord r = ContentsTable.selectByDownloadID(home, c.download_id);
            // A date without a time part; the detail dialog must show it exactly as stored.
            r.setDownload_date("2026-12-24");
            ContentsTable.update(home, r);
        }
        // Keeping the old grid lets the wait detect the reload, which installs a new BookshelfView
        // instance.
        BookshelfView before = grid();
        home.updateBookshelf(true);
        waitUntil("shelf reloaded", () -> grid() != before && grid().getAdapter() != null && grid().getAdapter().getCount() == 3);

        AdapterView.OnItemLongClickListener l = grid().getOnItemLongClickListener();
        // The listener is called directly with position 0; the detail dialog's title is
        // detail_title followed by that book's title.
        l.onItemLongClick(grid(), grid().getChildAt(0), 0, 0);
        String title = (String) ((Map<?, ?>) grid().getAdapter().getItem(0)).get("title");
        waitUntil("detail dialog", () -> dialogShowing(home.getString(R.string.detail_title) + title) != null);
        assertNotNull(dialogShowing(home.getString(R.string.detail_auther)));
        assertNotNull(dialogShowing("2026-12-24"));

        // The positive button puts the book back; the licence server refuses, so the refusal
        // dialog appears and all 3 books stay on the grid.
        pressInDialog(home.getString(R.string.detail_title) + title, DialogInterface.BUTTON_POSITIVE);
        waitUntil("licence refusal reported", () -> dialogShowing("licence refused") != null);
        settle();
        assertEquals(3, grid().getAdapter().getCount());
    }
}
