/*
 * Builds a left-side panel in code: tab buttons, a search bar and one ListView whose adapter
 * refresh refills from the current tab's data. Data from the page comes in through the update
 * methods, which post to the UI thread, store the data and refresh. showTab asks the JavaScript
 * interface for data it lacks, such as the contents or thumbnails, and the answers come back later
 * through those methods. Each row carries its own action, built in refresh; choosing a row runs
 * that action and closes the panel. init must run before any method that touches the views, and
 * refresh does nothing until then.
 */
package net.calmera.bookend.epubviewer.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.epubviewer.data.AnnotListItem;
import net.calmera.bookend.epubviewer.data.BookmarkItem;
import net.calmera.bookend.epubviewer.data.HighlightItem;
import net.calmera.bookend.epubviewer.data.Page;
import net.calmera.bookend.epubviewer.data.RenditionLayout;
import net.calmera.bookend.epubviewer.data.SearchResult;
import net.calmera.bookend.epubviewer.data.SearchResultItem;
import net.calmera.bookend.epubviewer.data.TocItem;
import net.calmera.bookend.sdk.util.DateUtil;

/**
 * The panel over the left of the reader listing the contents, bookmarks, text markers, search results
 * (reflowable books) or page thumbnails (fixed-layout books); choosing an entry opens its page.
 * The update methods are called on the JavaScript bridge thread: they post their view work to the UI
 * thread.
 */
public class LeftDrawer {
    /**
     * These values double as indices into TAB_TITLES and mTabButtons, so their order must match
     * the titles.
     */
    static final int TAB_TOC = 0;
    static final int TAB_BOOKMARKS = 1;
    static final int TAB_TEXT_MARKERS = 2;
    static final int TAB_SEARCH = 3;
    static final int TAB_THUMBNAILS = 4;
    private static final int[] TAB_TITLES = {R.string.ep_drawer_toc, R.string.ep_drawer_bookmarks,
            R.string.ep_drawer_text_markers, R.string.ep_search, R.string.ep_drawer_thumbnails};

    /**
     * One list entry: color is its background, image is drawn left of the text, and a null
     * onLongClick means long press does nothing.
     */
    private static class Row {
        String text;
        int color = Color.TRANSPARENT;
        Bitmap image;
        Runnable onClick;
        Runnable onLongClick;
    }

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private ViewerActivity mActivity;
    private LinearLayout mPanel;
    private LinearLayout mSearchBar;
    private EditText mSearchText;
    private final Button[] mTabButtons = new Button[TAB_TITLES.length];
    private ArrayAdapter<Row> mAdapter;
    /**
     * Remembered so that openCurrentView reopens the tab shown last.
     */
    private int mCurrentTab = TAB_TOC;

    private boolean mHidePageOnToc;
    /**
     * Also decides whether text marker rows show their page.
     */
    private boolean mHidePageOnBookmark;
    private boolean mHidePageOnSearchResult;

    /**
     * Volatile because setTocData and clearTocTextData write it without posting, while refresh
     * reads it on the UI thread.
     */
    private volatile ArrayList<TocItem> mTocData;
    private ArrayList<BookmarkItem> mBookmarks = new ArrayList<BookmarkItem>();
    private ArrayList<HighlightItem> mTextMarkers = new ArrayList<HighlightItem>();
    /**
     * Collects the parts of one search; it is cleared when a new search starts.
     */
    private final ArrayList<SearchResultItem> mSearchResults = new ArrayList<SearchResultItem>();
    private final SparseArray<Bitmap> mThumbnails = new SparseArray<Bitmap>();
    /**
     * Pages already requested, so reopening the thumbnail tab does not request them again. Nothing
     * in this class clears the set.
     */
    private final HashSet<Integer> mRequestedThumbnails = new HashSet<Integer>();

    public void init(ViewerActivity activity) {
        mActivity = activity;

        LinearLayout tabs = new LinearLayout(activity);
        for (int i = 0; i < mTabButtons.length; i++) {
            final int tab = i;
            mTabButtons[i] = new Button(activity);
            mTabButtons[i].setText(TAB_TITLES[i]);
            mTabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
            tabs.addView(mTabButtons[i]);
        }
        Button close = new Button(activity);
        close.setText(R.string.ep_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The close button sits after the tabs inside the horizontal scroller, so every button can
        // be reached on a narrow screen.
        tabs.addView(close);
        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.addView(tabs);

        mSearchBar = new LinearLayout(activity);
        mSearchText = new EditText(activity);
        mSearchText.setSingleLine(true);
        mSearchBar.addView(mSearchText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button searchButton = new Button(activity);
        searchButton.setText(R.string.ep_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(mSearchText.getText().toString());
            }
        });
        mSearchBar.addView(searchButton);

        // The cast to TextView in getView relies on simple_list_item_1 being a single TextView.
        mAdapter = new ArrayAdapter<Row>(activity, android.R.layout.simple_list_item_1, new ArrayList<Row>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Row row = getItem(position);
                view.setText(row.text);
                view.setTextColor(Color.BLACK);
                view.setBackgroundColor(row.color);
                // A null image also clears any drawable left on a recycled view.
                view.setCompoundDrawablesWithIntrinsicBounds(row.image == null ? null
                        : new BitmapDrawable(mActivity.getResources(), row.image), null, null, null);
                return view;
            }
        };
        ListView list = new ListView(activity);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // onClick is set for every row by row(), so it is never null here.
                mAdapter.getItem(position).onClick.run();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Runnable onLongClick = mAdapter.getItem(position).onLongClick;
                if (onLongClick != null) {
                    onLongClick.run();
                }
                // Returns true, consuming the press, only when the row has a long-press action.
                return onLongClick != null;
            }
        });

        mPanel = new LinearLayout(activity);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(Color.WHITE);
        // Clickable, so touches on empty parts of the panel do not reach the reader underneath.
        mPanel.setClickable(true);
        mPanel.addView(tabScroll);
        mPanel.addView(mSearchBar);
        mPanel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mPanel.setVisibility(View.GONE);
        // Takes 80% of the screen width, so 1080 px gives 864. The panel is added to the content
        // frame on the left, above the reader.
        int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mPanel,
                new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        // Both search buttons open the panel straight on the search tab.
        View.OnClickListener onClickSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentTab = TAB_SEARCH;
                openCurrentView();
            }
        };
        activity.findViewById(R.id.button_search1).setOnClickListener(onClickSearch);
        activity.findViewById(R.id.button_search2).setOnClickListener(onClickSearch);
        // Unknown matches neither layout, so the search and thumbnail tabs stay hidden until the
        // real layout is set.
        updateButtonsByRenditionLayout(RenditionLayout.Unknown);
    }

    public void setHidePageOnToc(boolean hide) { mHidePageOnToc = hide; }
    public boolean getHidePageOnToc() { return mHidePageOnToc; }
    public void setHidePageOnBookmark(boolean hide) { mHidePageOnBookmark = hide; }
    public boolean getHidePageOnBookmark() { return mHidePageOnBookmark; }
    public void setHidePageOnSearchResult(boolean hide) { mHidePageOnSearchResult = hide; }
    public boolean getHidePageOnSearchResult() { return mHidePageOnSearchResult; }

    public void setMargin(Rect padding) {
        // The right padding stays 0.
        mPanel.setPadding(padding.left, padding.top, 0, padding.bottom);
    }

    /** Opens the panel on the list shown last. */
    public void openCurrentView() {
        mPanel.setVisibility(View.VISIBLE);
        showTab(mCurrentTab);
    }

    public void close() {
        mPanel.setVisibility(View.GONE);
    }

    public void clearTocTextData() {
        // After this, the next time the contents tab is shown it asks the page for the contents
        // again.
        mTocData = null;
    }

    public boolean isTocDataExist() {
        return mTocData != null;
    }

    public void setTocData(ArrayList<TocItem> tocData) {
        mTocData = tocData;
    }

    public void onMessageTocAcquired() {
        // Rebuilds the rows from the contents already stored by setTocData.
        refresh();
    }

    /** The search tab is for reflowable books, the thumbnail tab for fixed-layout ones. */
    public void updateButtonsByRenditionLayout(RenditionLayout layout) {
        mTabButtons[TAB_SEARCH].setVisibility(layout == RenditionLayout.Reflow ? View.VISIBLE : View.GONE);
        mTabButtons[TAB_THUMBNAILS].setVisibility(layout == RenditionLayout.Fixed ? View.VISIBLE : View.GONE);
    }

    public void updateBookmarkList(final ArrayList<BookmarkItem> bookmarks) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The given list is kept as is, not copied.
                mBookmarks = bookmarks;
                refresh();
            }
        });
    }

    public void updateTextMarkerList(final ArrayList<HighlightItem> textMarkers) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mTextMarkers = textMarkers;
                refresh();
            }
        });
    }

    public void updateThumbnail(final int page, byte[] png, int width, int height) {
        // The PNG is decoded on the calling thread; only the map update and refresh are posted.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mThumbnails.put(page, bitmap);
                refresh();
            }
        });
    }

    /** Results arrive in parts ({enableDiff:true}); the next part is asked for until the search is completed. */
    public void updateSearchResult(final SearchResult searchResult) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each reply holds only the new part, so it is appended to the results so far.
                mSearchResults.addAll(searchResult.getItems());
                refresh();
                if (!searchResult.isCompleted()) {
                    // While the search is not complete, the next part is requested 500 ms later.
                    // Each reply comes back here, so polling continues until a reply reports
                    // completion.
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.getJSInterface().getSearchResult();
                        }
                    }, 500);
                }
            }
        });
    }

    private void search(String keyword) {
        // An empty keyword is ignored, and the earlier results stay.
        if (keyword.isEmpty()) {
            return;
        }
        // Clears both the local list and the page's results so that parts of an earlier search do
        // not mix in. The final getSearchResult starts the polling chain in updateSearchResult.
        mSearchResults.clear();
        refresh();
        JSInterface js = mActivity.getJSInterface();
        js.clearSearchResult();
        js.search(keyword);
        js.getSearchResult();
    }

    private void showTab(int tab) {
        mCurrentTab = tab;
        for (int i = 0; i < mTabButtons.length; i++) {
            // The current tab's button is disabled to mark it.
            mTabButtons[i].setEnabled(i != tab);
        }
        mSearchBar.setVisibility(tab == TAB_SEARCH ? View.VISIBLE : View.GONE);
        // The contents are requested only when none are held; the reply is stored through
        // setTocData.
        if (tab == TAB_TOC && mTocData == null) {
            mActivity.getJSInterface().getTocObj();
        }
        if (tab == TAB_THUMBNAILS) {
            // Requests a thumbnail for each page from 1 to max of the current page info, truncated
            // to int. For example, a max of 12.0 requests pages 1 to 12, each once for the life of
            // this drawer.
            for (int page = 1; page <= (int) mActivity.getCurrentPageInfo().getMax(); page++) {
                if (mRequestedThumbnails.add(page)) {
                    mActivity.getJSInterface().createThumbnail(page);
                }
            }
        }
        refresh();
    }

    private void refresh() {
        if (mActivity == null) {
            return;
        }
        // Rows are rebuilt from scratch each time, then swapped into the adapter at the end.
        ArrayList<Row> rows = new ArrayList<Row>();
        final JSInterface js = mActivity.getJSInterface();
        switch (mCurrentTab) {
            case TAB_TOC:
                // Reads the volatile field once, so a concurrent clear cannot change the list
                // partway through the loop.
                ArrayList<TocItem> toc = mTocData;
                for (int i = 0; toc != null && i < toc.size(); i++) {
                    final TocItem item = toc.get(i);
                    StringBuilder indent = new StringBuilder();
                    // Four spaces per section level; for example, section 2 gives eight spaces.
                    for (int s = 0; s < item.getSection(); s++) {
                        indent.append("    ");
                    }
                    rows.add(row(indent + item.getText() + pageText(item.getPage(), mHidePageOnToc), new Runnable() {
                        @Override
                        public void run() {
                            js.openTocItem(item);
                        }
                    }));
                }
                break;
            case TAB_BOOKMARKS:
                for (int i = 0; mBookmarks != null && i < mBookmarks.size(); i++) {
                    final int index = i;
                    final BookmarkItem item = mBookmarks.get(i);
                    AnnotListItem annot = new AnnotListItem(item);
                    // A bookmark with no title shows its creation date instead.
                    String title = annot.getTitle().isEmpty() && annot.getCreated() != null
                            ? DateUtil.calendarToString(annot.getCreated()) : annot.getTitle();
                    Row row = row(title + pageText(annot.getPage(), mHidePageOnBookmark), new Runnable() {
                        @Override
                        public void run() {
                            mActivity.openPage(item.getCfi());
                        }
                    });
                    // Long press edits the title; index is the bookmark's position in mBookmarks
                    // when the rows were built.
                    row.onLongClick = new Runnable() {
                        @Override
                        public void run() {
                            editBookmarkTitle(index, item.getTitle());
                        }
                    };
                    rows.add(row);
                }
                break;
            case TAB_TEXT_MARKERS:
                for (int i = 0; mTextMarkers != null && i < mTextMarkers.size(); i++) {
                    final HighlightItem item = mTextMarkers.get(i);
                    AnnotListItem annot = new AnnotListItem(item);
                    Row row = row(annot.getTitle() + pageText(annot.getPage(), mHidePageOnBookmark), new Runnable() {
                        @Override
                        public void run() {
                            mActivity.openPage(new Page(item.idref, item.startCfi));
                        }
                    });
                    // The row background takes the marker's colour.
                    row.color = mActivity.getResources().getColor(item.getColorResourceId());
                    rows.add(row);
                }
                break;
            case TAB_SEARCH:
                for (final SearchResultItem item : mSearchResults) {
                    rows.add(row(item.getText() + pageText(item.getPage(), mHidePageOnSearchResult), new Runnable() {
                        @Override
                        public void run() {
                            js.openSearchResult(item);
                        }
                    }));
                }
                break;
            case TAB_THUMBNAILS:
                // Pages whose thumbnail has not arrived show only their number; updateThumbnail
                // redraws the list when an image comes in.
                for (int page = 1; page <= (int) mActivity.getCurrentPageInfo().getMax(); page++) {
                    final int target = page;
                    Row row = row(String.valueOf(page), new Runnable() {
                        @Override
                        public void run() {
                            js.openPage(target);
                        }
                    });
                    row.image = mThumbnails.get(page);
                    rows.add(row);
                }
                break;
        }
        mAdapter.clear();
        mAdapter.addAll(rows);
    }

    /** A row whose choice runs the action and closes the panel. */
    private Row row(String text, final Runnable action) {
        Row row = new Row();
        row.text = text;
        row.onClick = new Runnable() {
            @Override
            public void run() {
                // Runs the action first, then closes the panel.
                action.run();
                close();
            }
        };
        return row;
    }

    /** "  p. 12" (fixed layout) or "  12.5%" (reflowable), or nothing when pages are hidden or unknown. */
    private String pageText(double page, boolean hide) {
        // A negative page means unknown. Otherwise, on a fixed layout 12.0 gives "  p. 12", and on
        // a reflowable book 12.46 gives "  12.5%".
        if (hide || page < 0) {
            return "";
        }
        return mActivity.getRenditionLayout() == RenditionLayout.Fixed
                ? "  p. " + (int) page : String.format(Locale.US, "  %.1f%%", page);
    }

    private void editBookmarkTitle(final int index, String title) {
        final EditText edit = new EditText(mActivity);
        edit.setText(title);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.ep_bookmark_title)
                .setView(edit)
                .setPositiveButton(R.string.ep_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the edited title and the bookmark's list index to the activity,
                        // then redraws the list.
                        mActivity.updateBookmarkTitle(index, edit.getText().toString());
                        refresh();
                    }
                })
                .setNegativeButton(R.string.ep_cancel, null)
                .show();
    }
}
