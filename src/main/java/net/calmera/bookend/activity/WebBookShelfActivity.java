/*
 * Shows the books of a cloud library as a list, and lets the user download or cancel them one at a
 * time or all at once while a bar tracks overall progress. Each resume posts a reload message; the
 * handler runs GetContentsTask, whose OK result stores the list, registers each book with
 * WebBookShelfItemInfoManager, builds the adapter, recounts progress and fills the label drawer.
 * Download results can arrive on any thread, so the listener only posts handler messages, and the
 * handler redraws rows, adds to the counters and ends download-all mode. The book list, the four
 * counters and the download-all flag are shared by the handler and the click actions.
 */
package net.calmera.bookend.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.BookendAppSetting;
import net.calmera.bookend.Executor;
import net.calmera.bookend.R;
import net.calmera.bookend.asynctask.DeleteContentTask;
import net.calmera.bookend.asynctask.DownloadFromCloudLibraryTask;
import net.calmera.bookend.asynctask.GetContentsTask;
import net.calmera.bookend.dialog.SettingDialog;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.data.LabelInfo;
import net.calmera.bookend.sdk.api.param.CancelDownloadFromCloudLibraryParam;
import net.calmera.bookend.sdk.api.param.GetLabelsParam;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookend.util.UIUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

public class WebBookShelfActivity extends BookendActivity {
    /**
     * Self reference for the inner listener classes, which use it as the Context for dialogs and
     * to call updateBookshelf.
     */
    private WebBookShelfActivity mActivity;

    private WebBookShelfAdapter mAdapter = null;

    private ListView mWebBookShelfList;
    private DrawerLayout mDrawerLayout;

    private LinearLayout mLayout;
    private ImageButton mMenuButton;

    /**
     * Created with the activity but only initialised in _updateBookshelf, so it is set up again on
     * every reload.
     */
    private MenuBarSubActivity mMenuBarSubActivity = new MenuBarSubActivity();

    /**
     * Replaced on each successful load and null until the first one. The download-all actions, the
     * progress count and the list click listener all index into it.
     */
    private List<ContentInfo> contents;

    private Button mDownloadAllButton;
    private TextView mDownloadAllText;
    private ProgressBar mDownloadAllProgressBar;

    /**
     * True while the shared button acts as "cancel all". startDownloadAll sets it; it is cleared
     * when every eligible book is downloaded, or when the handler finds nothing waiting or
     * downloading.
     */
    private boolean isDownloadAllDoing = false;

    /**
     * downloadFile and downloadFileSize count the books that are downloaded or licensed. The
     * downloaded pair counts the ones already on the device, so downloadedFile never exceeds
     * downloadFile unless completions arrive for books outside the count.
     */
    private int downloadFile = 0;
    private int downloadFileSize = 0;
    private int downloadedFile = 0;
    private int downloadedFileSize = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Every
     * view change reached through these messages therefore runs on that thread, whichever thread
     * posted the message.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                // Redraws only the row for this download ID. Nothing happens if no list has been
                // loaded yet.
                case HandlerMessage.ITEM_STATUS_UPDATED: {

                    String downloadID = (String) msg.obj;
                    if (WebBookShelfActivity.this.mAdapter != null)
                        WebBookShelfActivity.this.mAdapter.updateView(downloadID);

                    break;
                }
                case HandlerMessage.UPDATE_WEB_BOOKSHELF: {
                    WebBookShelfActivity.this._updateBookshelf();

                    break;
                }
                // Adds one finished book to the counters instead of recounting the whole list. For
                // example, with 1 of 3 done and 10 of 30 MB, finishing a 5 MB book shows 2 of 3
                // and 15 of 30 MB.
                case HandlerMessage.ITEM_DOWNLOAD_COMPLETED: {
                    String downloadID = (String) msg.obj;
                    ContentInfo c = Util.getContentInfoFromDownloadID(downloadID);
                    WebBookShelfActivity.this.downloadedFile += 1;
                    WebBookShelfActivity.this.downloadedFileSize += c.file_size;

                    WebBookShelfActivity.this._updateAllDownloadProgressViews();
                    break;
                }
                case HandlerMessage.ITEM_DOWNLOAD_CANCELED: {
                    // After a cancel, an error or a completion, download-all mode ends only once no
                    // item is still waiting or downloading. One cancelled item among several running
                    // ones leaves the button as "cancel all".
                    if (!WebBookShelfItemInfoManager.getInstantce().isWaitOrDownloadingItemExist()) {
                        WebBookShelfActivity.this.isDownloadAllDoing = false;

                        WebBookShelfActivity.this._updateAllDownloadProgressViews();
                    }
                    break;
                }
                }
            } catch (Throwable e) {
                // An error in any message case is logged and shown in a dialog, so a failed redraw
                // does not stop later messages from being handled.
                Logput.e("handleMessage", e);

                showErrorDialog(e.getMessage());
            }
        }
    };

    /***** Activity Events ********************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the download-all views are looked up here. The list, drawer and menu button are
        // found in _updateBookshelf, which first runs from onResume through the handler.
        try {
            Logput.v("----< WebBookShelfActivity:onCreate >----");

            super.onCreate(savedInstanceState);

            mActivity = this;

            setContentView(R.layout.web_book_shelf);

            mDownloadAllButton = (Button) findViewById(R.id.all_download_button);
            mDownloadAllText = (TextView) findViewById(R.id.all_download_text);
            mDownloadAllProgressBar = (ProgressBar) findViewById(R.id.all_download_progress);

            setupEventHandler();
        } catch (Throwable e) {
            Logput.e("onCreate", e);
        }
    }

    @Override
    public void onRestart() {
        try {
            Logput.v("----< WebBookShelfActivity:onRestart >----");

            super.onRestart();
        } catch (Throwable e) {
            Logput.e("onRestart", e);
        }
    }

    @Override
    protected void onStart() {
        try {
            Logput.v("----< WebBookShelfActivity:onStart >----");

            super.onStart();
        } catch (Throwable e) {
            Logput.e("onStart", e);
        }
    }

    @Override
    public void onStop() {
        try {
            Logput.v("----< WebBookShelfActivity:onStop >----");

            super.onStop();
        } catch (Throwable e) {
            Logput.e("onStop", e);
        }
    }

    @Override
    public void onResume() {
        try {
            Logput.v("----< WebBookShelfActivity:onResume >----");

            super.onResume();

            // The reload is posted, not run directly, so it starts after the current lifecycle
            // call has returned.
            updateBookshelf();

            // Hands the download listener to the base activity on every resume, so results reach
            // this activity's handler again after it comes back to the front.
            this.updateDownloadFromCloudLibraryResultListener(downloadContentTaskListener);
        } catch (Throwable e) {
            Logput.e("onResume", e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            Logput.v("----< WebBookShelfActivity:onDestroy >----");

            super.onDestroy();
        } catch (Throwable e) {
            Logput.e("onDestroy", e);
        }
    }

    /**
     * Wires the two fixed toolbar buttons: download-all toggles between starting and cancelling,
     * and reload opens the cloud library through the base activity.
     */
    private void setupEventHandler() {
        View btn = findViewById(R.id.all_download_button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadAllBtnAction();
            }
        });

        btn = findViewById(R.id.web_reload);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.openCloudLibrary(60, false);
            }
        });
    }

    /**
     * Reads the sort and filter preferences and the selected label ID, then loads the contents on
     * the shared thread pool. The list is shown only on an OK result; an ERROR result shows a
     * dialog and leaves the current list and counters as they were.
     */
    private void _updateBookshelf() throws BookendException {
        mLayout = (LinearLayout) findViewById(R.id.web_book_shelf);

        mWebBookShelfList = (ListView) mLayout.findViewById(R.id.web_book_list);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.web_drawer_layout);
        mMenuButton = (ImageButton) findViewById(R.id.web_menu_button);

        // Runs again on each reload, because this method is the first place the menu bar gets the
        // activity.
        mMenuBarSubActivity.init(this, ActivityName.WEBSHELF);

        // The app's stored preference values are mapped to SDK sort and filter codes before being
        // passed to the task.
        int sort_type = Util.getSDKSortTypeFromPrefSortType(BookendAppPref.getInstance(this).getCloudLibrarySortType());
        int filter_type = Util.getSDKFilterTypeFromPrefFilterType(BookendAppPref.getInstance(this).getCloudLibraryFilterType());

        String labelID = BookendAppSetting.getInstance().labelID;

        GetContentsTask t = new GetContentsTask(this, new GetContentsTask.ResultListener() {
            @Override
            public void onResult(GetContentsTask self, GetContentsTask.ResultListener.Type type, String errorMessage) {
                try {
                    switch (type) {
                    case OK: {
                        WebBookShelfActivity.this.contents = self.getContentsList();
                        WebBookShelfActivity.this._showContentsList(WebBookShelfActivity.this.contents);

                        break;
                    }
                    case ERROR: {
                        showErrorDialog(errorMessage);

                        break;
                    }
                    }
                } catch (Throwable e) {
                    Logput.e("GetContentsTask.onResult()", e);

                    showErrorDialog(e.getMessage());
                }
            }
        }, sort_type, filter_type, labelID);

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this load run alongside other
        // AsyncTasks instead of waiting in the serial default queue.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void _showContentsList(List<ContentInfo> contents) throws BookendException {
        // 一冊も無い場合の表示
        TextView tv = (TextView) findViewById(R.id.web_no_document_text);
        tv.setVisibility(contents.size() > 0 ? View.GONE : View.VISIBLE);

        // Each book is registered with the item manager before the adapter and the progress count
        // read download state from it.
        for (ContentInfo c : contents) {
            WebBookShelfItemInfoManager.getInstantce().setData(c);
        }

        // A fresh adapter and click listener are built from the same list on each load, so a
        // clicked position always maps to the book shown in that row.
        mAdapter = new WebBookShelfAdapter(this, WebBookShelfAdapter.createData(this, contents));

        mWebBookShelfList.setFocusable(false);
        mWebBookShelfList.setScrollingCacheEnabled(false);
        mWebBookShelfList.setTextFilterEnabled(false);
        mWebBookShelfList.setAdapter(mAdapter);

        // The listener keeps its own reference to this list, so a reload that replaces contents
        // also needs this new listener.
        ListViewClickListener listener = new ListViewClickListener(this, contents);
        mWebBookShelfList.setOnItemClickListener(listener);

        ImageView iv;

        // ラベルメニュー表示
        iv = (ImageView) findViewById(R.id.web_drawer_icon);
        iv.setOnClickListener(new OpenLabelMenuClickListener());

        // ラベルメニュー表示
        tv = (TextView) findViewById(R.id.web_title_text);
        tv.setOnClickListener(new OpenLabelMenuClickListener());

        // 設定メニュー表示
        mMenuButton.setOnClickListener(new OpenMenuDialogClickLIbstner());

        // The counters must be rebuilt before the views are refreshed; the handler later adds to
        // these values as downloads finish.
        _getAllDownloadProgress();
        _updateAllDownloadProgressViews();

        _updateLabel();
    }

    /**
     * Rebuilds the four counters from scratch. A downloaded book counts in both totals, a licensed
     * book that is not yet downloaded counts only in the totals, and any other book is left out.
     * For example, A downloaded at 10 MB, B licensed at 5 MB and C unlicensed give 1 of 2 books
     * and 10 of 15 MB.
     */
    private void _getAllDownloadProgress() {
        this.downloadFile = 0;
        this.downloadFileSize = 0;
        this.downloadedFile = 0;
        this.downloadedFileSize = 0;

        for (int i = 0; i < contents.size(); ++i) {
            ContentInfo ci = contents.get(i);

            try {
                // A BookendException skips only that book, so one bad entry does not stop the rest
                // of the count.
                if (Util.isDownloadedContent(ci)) {
                    this.downloadFile += 1;
                    this.downloadFileSize += ci.file_size;
                    this.downloadedFile += 1;
                    this.downloadedFileSize += ci.file_size;
                } else if (Util.checkLicenseOfContent(ci)) {
                    this.downloadFile += 1;
                    this.downloadFileSize += ci.file_size;
                }
            } catch (BookendException e) {
                Logput.e("Ignroed error", e);
            }
        }
    }

    /**
     * Draws the bar, the count text and the button from the counters, and decides whether
     * download-all mode is still on.
     */
    private void _updateAllDownloadProgressViews() {
        // The count is cast to float, so 1 of 2 gives 0.5 and a bar value of 50. With no eligible
        // books, 0/0 gives NaN, which casts to 0.
        double p = (float) downloadedFile / downloadFile;
        mDownloadAllProgressBar.setProgress((int) (p * 100.0));

        mDownloadAllText.setText(getString(R.string.download_all_progress_text,
                downloadedFile,
                downloadFile,
                StringUtil.humanReadableByteCount(downloadedFileSize),
                StringUtil.humanReadableByteCount(downloadFileSize)));

        // When everything eligible is downloaded, including the case of no eligible books, the
        // button is reset and disabled, and download-all mode ends.
        if (downloadFile == downloadedFile) {
            isDownloadAllDoing = false;
            mDownloadAllButton.setText(R.string.download_all_button);

            mDownloadAllButton.setEnabled(false);
        } else {
            mDownloadAllButton.setEnabled(true);

            if (isDownloadAllDoing)
                mDownloadAllButton.setText(R.string.cancel_all_button);
            else
                mDownloadAllButton.setText(R.string.download_all_button);
        }
    }

    /**
     * Fetches the labels from the SDK on the calling thread, shows their names in the drawer list,
     * and sets the title to the name of the selected label. If no label ID matches, the title
     * keeps its previous text.
     */
    private void _updateLabel() throws BookendException {
        GetLabelsParam param = new GetLabelsParam();
        param.sort_type = 2;

        final List<LabelInfo> labels = net.calmera.bookend.sdk.api.Bookend.GetLabels(param);

        String labelID = BookendAppSetting.getInstance().labelID;

        ArrayList<String> labelNames = new ArrayList<String>();

        // labelNames is filled in the same order as labels, so a clicked drawer position indexes
        // straight into labels.
        for (LabelInfo l : labels) {
            labelNames.add(l.name);

            // IDs are compared ignoring case, so a stored ID that differs only in case still
            // selects its label as the title.
            if (l.id.compareToIgnoreCase(labelID) == 0) {
                TextView tv = (TextView) findViewById(R.id.web_title_text);
                tv.setText(l.name);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labelNames.toArray(new String[0]));
        ListView lv = (ListView) findViewById(R.id.web_label_list);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Choosing a label stores its ID as the app-wide filter, closes the drawer and
                    // reloads, so the next load asks only for books with that label.
                    LabelInfo l = labels.get(position);

                    BookendAppSetting.getInstance().labelID = l.id;

                    mDrawerLayout.closeDrawers();

                    updateBookshelf();
                } catch (Throwable e) {
                    Logput.e("ListView.onItemClick", e);
                }
            }
        });
    }

    /**
     * Can be called from any thread, because it only posts the reload message to the handler.
     */
    public void updateBookshelf() {
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.UPDATE_WEB_BOOKSHELF));
    }

    private void sendMessageForWaiting(String downloadID) {
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_STATUS_UPDATED, downloadID));
    }

    /**
     * Progress values do not reach the handler; each progress report only redraws the row, which
     * reads its state elsewhere.
     */
    private void sendMessageForDownloading(String downloadID, int read_size, long total_size, long sum_size) {
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_STATUS_UPDATED, downloadID));
    }

    /**
     * Row redraw (200) is posted before the count update (202) and the download-all check (203).
     * All go through the same queue, so they are handled in this order.
     */
    private void sendMessageForCompleted(String downloadID) {
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_STATUS_UPDATED, downloadID));
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_DOWNLOAD_COMPLETED, downloadID));
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_DOWNLOAD_CANCELED, downloadID));
    }

    /**
     * An error redraws the row and runs the download-all end check without adding to the finished
     * counters.
     */
    private void sendMessageForError(String downloadID, String errorMessage) {
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_STATUS_UPDATED, downloadID));
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_DOWNLOAD_CANCELED, downloadID));
    }

    /**
     * A cancel is handled like an error: it redraws the row and may end download-all mode once no
     * book is still waiting or downloading.
     */
    private void sendMessageForCanceled(String downloadID) {
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_STATUS_UPDATED, downloadID));
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_DOWNLOAD_CANCELED, downloadID));
    }

    /**
     * Only the row changes when a cancel is requested; the final cancel result later comes through
     * the download listener.
     */
    private void sendMessageForWaitCancel(String downloadID) {
        this.mHandler.sendMessage(this.mHandler.obtainMessage(HandlerMessage.ITEM_STATUS_UPDATED, downloadID));
    }

    /**
     * Turns each download result into handler messages instead of touching views, since this
     * callback may run off the main thread.
     */
    private DownloadFromCloudLibraryTask.ResultListener downloadContentTaskListener = new DownloadFromCloudLibraryTask.ResultListener() {
        @Override
        public void onResult(DownloadFromCloudLibraryTask self, String downloadID, DownloadFromCloudLibraryTask.ResultListener.Type type, int read_size, long total_size, long sum_size, String errorMessage) {
            /**
             * 注意: 画面表示にかかわる部分はメインスレッド以外で直実行してはいけない
             */
            try {
                switch (type) {
                case DOWNLADING: {
                    sendMessageForDownloading(downloadID, read_size, total_size, sum_size);

                    break;
                }
                case COMPLETED: {
                    // Marks the shelf as changed because a book has been added to the device.
                    BookendAppSetting.getInstance().isBookShelfDurty = true;

                    sendMessageForCompleted(downloadID);

                    break;
                }
                case ERROR: {
                    sendMessageForError(downloadID, errorMessage);

                    break;
                }
                case CANCELED: {
                    sendMessageForCanceled(downloadID);
                    break;
                }
                }
            } catch (Throwable e) {
                Logput.e("DownloadFromCloudLibraryTask.onResult", e);
            }
        }
    };

    /**
     * クラウドライブラリからダウンロードスタート。
     * 
     * @param downloadID
     */
    private void startDownload(String downloadID) {
        try {
            WebBookShelfItemInfoManager.ItemInfo item = WebBookShelfItemInfoManager.getInstantce().getByDownloadID(downloadID);

            Logput.i("downloadBtnAction: " + downloadID + ", status=" + item.status);

            // Only books in INIT, CANCELED or ERROR may start, so repeated taps and download-all
            // do not queue a book that is already waiting, downloading or being cancelled.
            if (item.status != WebBookShelfItemInfoManager.ItemStatus.INIT
                    && item.status != WebBookShelfItemInfoManager.ItemStatus.CANCELED
                    && item.status != WebBookShelfItemInfoManager.ItemStatus.ERROR) {
                return;
            }

            // The book is marked WAITING before the task is queued, so a second call for the same
            // ID returns at the status check above.
            WebBookShelfItemInfoManager.getInstantce().updateItemInfo(downloadID, WebBookShelfItemInfoManager.ItemStatus.WAITING, 0, -1, -1, null);
            this.sendMessageForWaiting(downloadID);

            DownloadFromCloudLibraryTask t = new DownloadFromCloudLibraryTask(downloadContentTaskListener);
            // Downloads run on the app's own download executor, so how many run at once depends on
            // that executor.
            t.executeOnExecutor(Executor.DOWNLOAD_CONTENT_EXECUTOR, downloadID);
        } catch (Exception e) {
            // Ordinary exceptions are shown to the user; other throwables are only logged.
            Logput.e("download error", e);

            showErrorDialog(e.getMessage());
        } catch (Throwable e) {
            Logput.e("download error", e);
        }
    }

    /**
     * クラウドライブラリからダウンロードキャンセル。
     * 
     * @param downloadID
     */
    private void cancelDownload(String downloadID) {
        try {
            WebBookShelfItemInfoManager.ItemInfo item = WebBookShelfItemInfoManager.getInstantce().getByDownloadID(downloadID);

            Logput.i("downloadBtnAction: " + downloadID + ", status=" + item.status);

            // Only books that are WAITING or DOWNLOADING can be cancelled; calls for books in any
            // other state do nothing.
            if (item.status != WebBookShelfItemInfoManager.ItemStatus.DOWNLOADING
                    && item.status != WebBookShelfItemInfoManager.ItemStatus.WAITING) {
                return;
            }

            // WAIT_CANCEL marks the request as sent; the row shows it at once, before the SDK
            // reports the cancel as finished.
            WebBookShelfItemInfoManager.getInstantce().updateItemInfo(downloadID, WebBookShelfItemInfoManager.ItemStatus.WAIT_CANCEL, -1, -1, -1, null);
            this.sendMessageForWaitCancel(downloadID);

            CancelDownloadFromCloudLibraryParam param = new CancelDownloadFromCloudLibraryParam();
            param.download_id = downloadID;
            // Only requests the cancel. The CANCELED result that later reaches the download
            // listener redraws the row and runs the download-all check.
            net.calmera.bookend.sdk.api.Bookend.CancelDownloadFromCloudLibrary(param);
        } catch (Exception e) {
            Logput.e("download error", e);

            showErrorDialog(e.getMessage());
        } catch (Throwable e) {
            Logput.e("download error", e);
        }
    }

    /**
     * ダウンロードボタンを押されたときの動作を設定。
     * 
     * @param v
     */
    public void downloadBtnAction(View v) {
        try {
            // The clicked view's tag must hold the download ID as a String. Any other tag type
            // throws, which is caught and only logged.
            String downloadID = (String) v.getTag();
            this.startDownload(downloadID);
        } catch (Throwable e) {
            Logput.e("Ignroed error", e);
        }
    }

    /**
     * キャンセルボタンを押されたときの動作を設定。
     * 
     * @param v
     */
    public void cancelBtnAction(View v) {
        try {
            String downloadID = (String) v.getTag();
            this.cancelDownload(downloadID);
        } catch (Throwable e) {
            Logput.e("Ignored error", e);
        }
    }

    /**
     * リトライボタンを押されたときの動作を設定。
     * 
     * @param v
     */
    public void retryBtnAction(View v) {
        // A retry uses the same path as a first download, which works because startDownload
        // accepts books in ERROR and CANCELED state.
        this.downloadBtnAction(v);
    }

    /**
     * 全てダウンロードクリック。
     * 未ダウンロードのダウンロードを開始する。
     */
    private void startDownloadAll() {
        // The flag and the button label change before the loop, so a cancel-all tap during the
        // loop sees download-all mode already on.
        this.isDownloadAllDoing = true;
        mDownloadAllButton.setText(R.string.cancel_all_button);

        for (int i = 0; i < this.contents.size(); ++i) {
            ContentInfo ci = this.contents.get(i);
            try {
                // Unlicensed books are skipped before the download check, matching the books that
                // _getAllDownloadProgress counts as eligible.
                if (!Util.checkLicenseOfContent(ci)) {
                    continue;
                }

                if (!Util.isDownloadedContent(ci)) {
                    // startDownload ignores books that are already waiting or downloading, so only
                    // new downloads are queued here.
                    startDownload(ci.download_id);
                }
            } catch (BookendException e) {
                Logput.e("Ignored error", e);
            }
        }
    }

    /**
     * 全てキャンセルクリック。
     * 未ダウンロードをキャンセルする。
     */
    private void cancelDownloadAll() {
        // Every book is passed to cancelDownload, which itself ignores books that are not waiting
        // or downloading. The flag is cleared later by the handler, not here.
        for (int i = 0; i < this.contents.size(); ++i)
            cancelDownload(this.contents.get(i).download_id);
    }

    /**
     * 全てダウンロードボタンを押されたときの動作を設定。
     */
    private void downloadAllBtnAction() {
        // One button toggles between the two actions, based on the download-all flag.
        if (this.isDownloadAllDoing) {
            cancelDownloadAll();
        } else {
            startDownloadAll();
        }
    }

    /***** Menu ********************************************************************************/

    /**
     * 設定メニュークリック
     */
    class OpenMenuDialogClickLIbstner implements View.OnClickListener {

        public void onClick(View v) {
            try {
                // Reloads the shelf only when the settings dialog reports a change, so a new sort
                // or filter takes effect.
                SettingDialog.show(mActivity, SettingDialog.Type.CloudLibrary, new SettingDialog.ResultHandler() {
                    @Override
                    public void updated() {
                        mActivity.updateBookshelf();
                    }
                });
            } catch (Throwable e) {
                Logput.e("OpenMenuDialogClickLIbstner.onClick", e);
            }
        }
    }

    /**
     * ラベルメニュークリック。
     */
    class OpenLabelMenuClickListener implements View.OnClickListener {

        public void onClick(View v) {
            try {
                // Opens the label drawer from the left edge; both the drawer icon and the title
                // text use this listener.
                mDrawerLayout.openDrawer(Gravity.LEFT);
            } catch (Throwable e) {
                Logput.e("OpenLabelMenuClickListener.onClick", e);
            }
        }
    }

    /***** List ********************************************************************************/

    /**
     * リストをタッチ。
     */
    class ListViewClickListener implements AdapterView.OnItemClickListener {

        /**
         * Holds the activity and the book list as they were when this listener was created, so it
         * stays tied to the list shown by the matching adapter.
         */
        private WebBookShelfActivity mActivity;
        private List<ContentInfo> mContents;

        /**
         * リストをタッチ。
         * @param activity リード中Activity。
         */
        ListViewClickListener(WebBookShelfActivity activity, List<ContentInfo> contents) {
            mActivity = activity;
            mContents = contents;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
            try {
                // Shows a detail dialog for the tapped book. If deleting from the cloud library is
                // enabled, it adds a delete button that asks for a second confirmation before
                // running the delete.
                final ContentInfo contentInfo = mContents.get(position);

                AlertDialog.Builder detailAlert = new AlertDialog.Builder(this.mActivity);

                String message = getDetail_webBookShelf(this.mActivity, contentInfo);

                LayoutInflater detailFactory = LayoutInflater.from(this.mActivity);
                View detailView = detailFactory.inflate(R.layout.alert, null);
                TextView detailText = (TextView)detailView.findViewById(R.id.alert_message);
                // The auto-link mask is set before the text, so web addresses in the details, such
                // as the distributor URL, become links.
                detailText.setAutoLinkMask(Linkify.WEB_URLS);
                detailText.setText(Html.fromHtml(message));

                detailAlert.setIcon(R.drawable.icon);
                detailAlert.setTitle(mActivity.getString(R.string.detail));
                detailAlert.setView(detailView);

                // Without this setting the dialog offers only the close button.
                if (CustomAppUtil.isEnableDeleteFromCloudLibrary(this.mActivity)) {
                    detailAlert.setPositiveButton(getString(R.string.web_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                final android.app.AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                                LayoutInflater factory = LayoutInflater.from(mActivity);
                                View view = factory.inflate(R.layout.alert, null);
                                TextView textview = (TextView)view.findViewById(R.id.alert_message);
                                textview.setText(getString(R.string.contents_delete_message));

                                alert.setView(view);

                                alert.setIcon(R.drawable.icon);
                                alert.setTitle(getString(R.string.web_delete));
                                alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // The delete uses the download ID captured when the
                                            // detail dialog was opened, not the current list
                                            // position.
                                            deleteContent(contentInfo.download_id);
                                        } catch (Throwable e) {
                                            Logput.e("AlertDialog.Builder.onClick", e);
                                        }
                                    }
                                });
                                alert.setNegativeButton(getString(R.string.cancel), null);
                                alert.show();
                            } catch (Throwable e) {
                                Logput.e("AlertDialog.Builder.onClick", e);
                            }
                        }
                    });
                }
                detailAlert.setNegativeButton(getString(R.string.close), null);
                detailAlert.create().show();
            } catch (Throwable e) {
                Logput.e("ListViewClickListener.onItemClick", e);
            }
        }

        private void deleteContent(String id) {

            // On success the shelf is marked changed and reloaded, so the deleted book disappears.
            // On failure an error dialog appears and the list stays as it is.
            DeleteContentTask.ResultListener deleteContentTaskListener = new DeleteContentTask.ResultListener() {
                @Override
                public void onResult(DeleteContentTask self, DeleteContentTask.ResultListener.Type type, String errorMessage) {
                    try {
                        switch (type) {
                        case OK: {
                            BookendAppSetting.getInstance().isBookShelfDurty = true;

                            mActivity.updateBookshelf();

                            break;
                        }
                        case ERROR: {
                            mActivity.showErrorDialog(errorMessage);

                            break;
                        }
                        }
                    } catch (Throwable e) {
                        Logput.e("DeleteContentTask.onResult", e);
                    }
                }
            };

            // The delete runs on the shared thread pool as a cloud-library delete of the single ID
            // passed in.
            DeleteContentTask t = new DeleteContentTask(mActivity, DeleteContentTask.TaskType.DELETE_FROM_CLOUD_LIBRARY, deleteContentTaskListener);
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        }

        /**
         * Builds the detail text as HTML lines joined with <br>, which the caller parses with
         * Html.fromHtml.
         */
        private String getDetail_webBookShelf(Context context, ContentInfo c) {
            String detail = "";

            // Text fields are HTML-encoded so characters such as < or & in a title or name show as
            // text instead of being read as markup.
            String title = context.getString(R.string.detail_title) + TextUtils.htmlEncode(UIUtil.getUITextString(c.title));

            String auther = context.getString(R.string.detail_auther) + TextUtils.htmlEncode(UIUtil.getUITextString(c.author));

            String distributor_name = context.getString(R.string.detail_distributor_name) + TextUtils.htmlEncode(UIUtil.getUITextString(c.distributor_name));

            String distributor_url = context.getString(R.string.detail_distributor_url) + TextUtils.htmlEncode(UIUtil.getUITextString(c.distributor_url));

            // The dates and the share count come from UI helpers; the last argument differs
            // between the expiry date and the other dates.
            String download = context.getString(R.string.detail_downloadDate)
                    + UIUtil.getUIDateString(context, c.download_date, false);

            String lastAcc = context.getString(R.string.detail_lastAccessDate)
                    + UIUtil.getUIDateString(context, c.last_access_date, false);

            String save = context.getString(R.string.detail_expiry_date)
                    + UIUtil.getUIDateString(context, c.license.expiry_date, true);

            String share = context.getString(R.string.detail_shared_device)
                    + UIUtil.getUICountString(context, c.license.num_of_shared, true);

            // The shared-device line is placed before the expiry date, the reverse of the order
            // the strings are built in.
            detail = title + "<br>" + auther + "<br>" + distributor_name + "<br>" + distributor_url + "<br>" + download + "<br>" + lastAcc + "<br>" + share + "<br>" + save;

            WebBookShelfItemInfoManager.ItemInfo item = WebBookShelfItemInfoManager.getInstantce().getByDownloadID(c.download_id);

            // Adds the item's last error message, if one is stored, after the fixed fields.
            if (item.errorMessage != null)
                detail += "<br>" + context.getString(R.string.detail_error) + item.errorMessage;

            return detail;
        }
    }
}
