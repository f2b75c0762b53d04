/*
 * Hosts an EPUB reader web page inside a WebView and ties it to native toolbars, a left drawer,
 * dialogs and the setting file. onCreate builds the layout, configures the WebView and its
 * clients, and registers the JavaScript bridge. Each onResume calls openContent, which reads the
 * launching intent, may start a local web server and a cache task, loads the stored settings and
 * loads the reader URL with query options. The page answers through webAppInterfaceEventHandler,
 * whose callbacks update shared fields such as the rendition layout, current page info and
 * annotation data, and hand UI work to mHandler. Commands go back to the page through JSInterface,
 * and onPause writes the settings and annotations back to the setting file.
 */
package net.calmera.bookend.epubviewer.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.epubviewer.cache.CacheManager;
import net.calmera.bookend.epubviewer.cache.CreateCacheTask;
import net.calmera.bookend.epubviewer.cache.ManifestItemData;
import net.calmera.bookend.epubviewer.data.AllDrawingData;
import net.calmera.bookend.epubviewer.data.AnnotationData;
import net.calmera.bookend.epubviewer.data.BookmarkItem;
import net.calmera.bookend.epubviewer.data.DrawingSetting;
import net.calmera.bookend.epubviewer.data.FileType;
import net.calmera.bookend.epubviewer.data.HighlightItem;
import net.calmera.bookend.epubviewer.data.MediaOverlaySettings;
import net.calmera.bookend.epubviewer.data.PackageInfo;
import net.calmera.bookend.epubviewer.data.Page;
import net.calmera.bookend.epubviewer.data.PageAnimationType;
import net.calmera.bookend.epubviewer.data.PageInfo;
import net.calmera.bookend.epubviewer.data.RenditionLayout;
import net.calmera.bookend.epubviewer.data.ScreenSize;
import net.calmera.bookend.epubviewer.data.SearchResult;
import net.calmera.bookend.epubviewer.data.TextMarkerSelectedEventData;
import net.calmera.bookend.epubviewer.data.TextSelectedEventData;
import net.calmera.bookend.epubviewer.data.Theme;
import net.calmera.bookend.epubviewer.data.TocItem;
import net.calmera.bookend.epubviewer.data.ViewMode;
import net.calmera.bookend.epubviewer.data.ViewerSetting;
import net.calmera.bookend.epubviewer.util.ActivityUtil;
import net.calmera.bookend.epubviewer.util.AnimationUtil;
import net.calmera.bookend.epubviewer.util.AppUtil;
import net.calmera.bookend.epubviewer.util.EpubFileUtil;
import net.calmera.bookend.epubviewer.webserver.WebServer;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookendlib.Logput;
import net.calmera.bookendlib.util.URLUtil;

import org.json.JSONException;

/**
 * WebViewを用いたビュワー画面
 */
public class ViewerActivity extends Activity {
    /**
     * ビューア JavaScriptインターフェース名
     */
    private static final String JS_INTERFACE_NAME = "AndroidJSInterface";

    /**
     * メッセージID: リーダー初期化完了
     */
    public static final int MESSAGE_READER_INITIALIZED = 1;

    /**
     * メッセージID: WebView作成完了
     */
    public static final int MESSAGE_READER_VIEW_CREATED = 2;

    /**
     * メッセージID: ページが変更された
     */
    public static final int MESSAGE_PAGE_CHANGED = 3;

    /**
     * メッセージID: 目次が取得された
     */
    public static final int MESSAGE_TOC_ACQUIRED = 4;

    /**
     * メッセージID:PackageInfoが取得された
     */
    public static final int MESSAGE_PACKAGE_INFO_ACQUIRED = 5;

    /**
     * メッセージID:ViewerSettingが取得された
     */
    public static final int MESSAGE_VIEWER_SETTING_ACQUIRED = 6;

    // 自身インスタンス
    private ViewerActivity mActivity = null;

    /**
     * Parent of the WebView; onCreate hands it to MyWebChromeClient.
     */
    private RelativeLayout mWebViewRootLayout = null;

    // コントローラのレイアウト
    private LinearLayout mTopControlLayout = null;
    /**
     * The top and bottom bars are shown and hidden together by showController; showDrawingToolbar
     * is the one place that shows the bottom bar while the top bar stays hidden.
     */
    private LinearLayout mBottomControlLayout = null;

    // WebViewのラッパー
    private MyWebView mWebView = null;
    // WebViewのクライアント
    private MyWebViewClient mWebviewClient = null;
    // JavaScriptインターフェース
    private JSInterface mJSInterface = null;
    // WebViewアプリケーションインターフェース
    private WebAppInterface mWebAppInterface = null;
    // ローカルWebサーバ
    private WebServer mWebServer = null;

    // レンディションレイアウトの種類
    private RenditionLayout mRenditionLayout = RenditionLayout.Unknown;
    // ページ送り方向（RTL or LTR or ""）
    private String mPageDirection = "";
    // パッケージ情報
    private PackageInfo mPackageInfo = null;
    // 縦書きか
    private Boolean mIsVerticalWriting = null;
    // ビュー設定
    private ViewerSetting mViewerSetting = null;
    // 保存済みビュー設定
    private ViewerSetting mStoredViewerSetting = new ViewerSetting();

    // アノテーション情報
    private AnnotationData mAnnotationData = new AnnotationData();

    // 現在のページ
    private PageInfo mCurrentPageInfo = new PageInfo();

    // リンクバック用レイアウト
    LinearLayout mLinkBackLayout = null;
    // リンクバックボタン
    Button mLinkBackButton = null;
    // リンクバック閉じるボタン
    ImageButton mCloseLinkBackButton = null;

    // 現在ページにブックマークがあるか
    boolean mBoomarkExist = false;

    // リンクバックリスト
    ArrayList<Page> mLinkBackList = new ArrayList<Page>();

    // 手書きツールバー
    DrawingToolbar mDrawingToolbar = new DrawingToolbar();

    // 手書き有効化フラグ
    boolean mEnableFreehandDrawing = false;

    // TextMarker有効化フラグ
    boolean mEnableTextMarker = false;

    // 前回のテキスト選択イベントデータ
    TextSelectedEventData oldEventData = null;

    // 解析ログ有効化フラグ
    boolean mEnableAnalyticsLog = false;

    // Toolbarボタンタイトル表示
    boolean mShowToolbarButtonTitle = true;

    // 左ドロワー
    LeftDrawer mLeftDrawer = new LeftDrawer();

    // メディアオーバーレイダイアログ
    MediaOverlayDialog mMediaOverlayDialog = null;

    // ページアニメーションタイプ
    PageAnimationType mPageAnimationType = PageAnimationType.PileUp;

    // テキストマーカー
    TextMarker mTextMarker = new TextMarker();

    /**
     * One-shot flags set in updatePageInfoCompleted, so the full bookmark list and the full text
     * marker list are requested from the page only on the first completed page update.
     */
    boolean mIsGetBookmarkPage = false;
    boolean mIsGetTextMarkerPageAndText = false;

    /**
     * Filled in onCreate and passed to AppUtil when settings are loaded in openContent and saved
     * in onPause, so onCreate must run before either of them.
     */
    ScreenSize mScreenSize;

    /**
     * @return 左ドロワーを取得
     */
    public LeftDrawer getLeftDrawer() {
        return mLeftDrawer;
    }

    /**
     * @return JavaScriptインターフェースを取得
     */
    public JSInterface getJSInterface() {
        return mJSInterface;
    }

    /**
     * @return レンディションレイアウトの種類を取得
     */
    public RenditionLayout getRenditionLayout() {
        return mRenditionLayout;
    }

    /**
     * @return 現在のページ情報を取得
     */
    public PageInfo getCurrentPageInfo() {
        return mCurrentPageInfo;
    }

    /**
     * @return キャッシュディレクトリパスを取得
     */
    public String getCacheDirPath() {
        return mCacheDirPath;
    }

    /**
     * Read from the intent in openContent and may be null; getAnalyticsLog appends to it only
     * while mEnableAnalyticsLog is true.
     */
    String mAnalyticsLogFilePath;
    /**
     * Read from the "cacheDirPath" extra in openContent; it becomes the CacheManager folder for
     * streaming types and the parent folder of pageInfo.json.
     */
    private String mCacheDirPath;

    public ScreenSize getScreenSize() {
        return mScreenSize;
    }
    /**
     * @return ビューア設定を取得
     */
    public ViewerSetting getViewerSetting() {
        return mViewerSetting;
    }

    /**
     * @return アノテーションデータを取得
     */
    public AnnotationData getAnnotationData() {
        return mAnnotationData;
    }

    /**
     * @return 設定ファイルのパスを取得
     */
    public String getSettingPath() {
        return mSettingPath;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logput.i("onCreate()");

        // Every setup step runs inside one try, so a Throwable is logged and swallowed, and every
        // field assigned after the failing step keeps its initial value.
        try {
            // Kept so anonymous listeners and runnables can reach the activity as a Context and
            // call its private methods.
            mActivity = this;

            // Must be ready before onResume, because openContent and onPause both pass it to
            // AppUtil.
            mScreenSize = ScreenSize.getInstance(this);

            // Deletes the WebView variations seed files before setContentView inflates the WebView
            // from the layout.
            clearWebViewVariationsData(ViewerActivity.this);
            // Before KitKat, hideSystemUI calls requestWindowFeature, which Android accepts only
            // before content is set, so it has to run before setContentView here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                hideSystemUI();
            }

            // xmlのレイアウトへ遷移
            setContentView(R.layout.ep_webview);

            // These casts depend on the element types declared in the ep_webview layout; a
            // mismatch throws ClassCastException and ends setup at this point.
            mTopControlLayout = (LinearLayout)findViewById(R.id.control_up);
            mBottomControlLayout = (LinearLayout)findViewById(R.id.control_down);

            // WebViewの親レイアウト
            mWebViewRootLayout = (RelativeLayout)findViewById(R.id.webview_root);

            // WebViewを取得
            mWebView = (MyWebView)this.findViewById(R.id.webView1);

            // Layout取得
            mPageControlLayout = (LinearLayout) findViewById(R.id.page_control_layout);
            mCalcPageProgressLayout = (LinearLayout) findViewById(R.id.calc_page_progress_layout);
            mCacheProgressLayout = (LinearLayout) findViewById(R.id.cache_progress_layout);
            mLinkBackLayout = (LinearLayout) findViewById(R.id.link_back_layout);

            // View取得
            mLinkBackButton = (Button) findViewById(R.id.button_link_back);
            mCloseLinkBackButton = (ImageButton) findViewById(R.id.button_close_link_back);

            // 左ドロワー初期化
            mLeftDrawer.init(this);

            // コントローラの非表示へ
            showController(false);

            // 計算進捗ロケールを非表示へ
            mCalcPageProgressLayout.setVisibility(View.GONE);

            // キャッシュ進捗ロケールを非表示へ
            mCacheProgressLayout.setVisibility(View.GONE);

            // イベントハンドラの定義
            setEventHandler();

            // WebViewの設定
            WebSettings ws = mWebView.getSettings();
            // The reader is a JavaScript application, and the addJavascriptInterface bridge is
            // reachable only from script.
            ws.setJavaScriptEnabled(true);
            // Lets a page loaded from a file URL, such as the default asset reader path, make
            // requests to other origins such as the loopback server URL.
            ws.setAllowUniversalAccessFromFileURLs(true);
            // the page reads the book over http (local server or distribution host) only: no file or content URLs
            ws.setAllowFileAccess(false);
            ws.setAllowContentAccess(false);

            // ズームコントロールの有効化
            enableZoomControl(ws);

            // WebViewクライアントを作成
            mWebviewClient = new MyWebViewClient();
            // The client receives its WebView and the display metrics before it is attached with
            // setWebViewClient.
            mWebviewClient.setWebView(mWebView);
            // 端末情報をWebViewクライアントに送る
            DisplayMetrics dm = new DisplayMetrics();
            // Metrics of the default display, read once at creation and not refreshed afterward.
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWebviewClient.setDisplayMetrics(dm);

            // WebViewにクライアントを設定
            mWebView.setWebViewClient(mWebviewClient);

            // WebChromeClientを作成
            mWebView.setWebChromeClient(new MyWebChromeClient(mWebViewRootLayout));

            // WebContentsDebuggingを有効化 (debuggable builds only)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // WebView remote debugging is switched on only when the application is built with
                // the debuggable flag.
                MyWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }

            // イベントハンドラを設定
            mWebView.setEventHandler(eventHandler);

            // WebViewアプリケーションインターフェースの作成
            mWebAppInterface = new WebAppInterface(this);
            // Callbacks from the page reach webAppInterfaceEventHandler; JSInterface below gets
            // the same interface name that the bridge object is registered under.
            mWebAppInterface.setEventHandler(webAppInterfaceEventHandler);
            // JavaScriptインターフェースの追加
            mWebView.addJavascriptInterface(mWebAppInterface, JS_INTERFACE_NAME);

            // JavaScriptインターフェースの作成
            mJSInterface = new JSInterface(mWebView, JS_INTERFACE_NAME);

            // メディアオーバーレイダイアログを作成
            mMediaOverlayDialog = new MediaOverlayDialog(this, mHandler, mJSInterface);

            // 手書きツールバーを初期化
            mDrawingToolbar.init(this);

            // TextMarkerを作成
            mTextMarker.init(this);

            // コントローラの表示マージンを更新
            updateControllerMargin();
        } catch (Throwable e) {
            Logput.e("Ignored Exception", e);
        }
    }

    /**
     * Turns on built-in pinch zoom and hides the on-screen zoom buttons: from Honeycomb through
     * setDisplayZoomControls(false), and before it by writing false into the settings object's
     * private mBuiltInZoomControls field with reflection.
     */
    private void enableZoomControl(WebSettings ws) {
        // ズームコントロールの有効化
        ws.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // ズームコントロール非表示
            try {
                // getDeclaredField searches only the concrete settings class, so if the field is
                // absent or declared on a superclass a NoSuchFieldException is thrown and only
                // logged.
                Field field = ws.getClass().getDeclaredField("mBuiltInZoomControls");
                field.setAccessible(true);
                field.set(ws, false);
            } catch (Exception e) {
                Logput.e("Ignored Exception", e);
            }
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logput.i("onResume()");

        try {
            Intent intent = this.getIntent();

            // Each resume reopens the content from scratch; clearing mPackageInfo makes
            // onReaderViewCreated ask the page for package info again.
            if (intent != null) {
                // パッケージ情報のリセット
                mPackageInfo = null;

                //目次テキストデータをクリア
                mLeftDrawer.clearTocTextData();

                // Disables the settings buttons until MESSAGE_VIEWER_SETTING_ACQUIRED re-enables
                // them, so the setting popup cannot be opened before the page has reported its
                // viewer settings for this load.
                initToolbarButtonsState();
                // openContent may throw UnsupportedEncodingException from getOptionURL; it is
                // caught and logged below.
                openContent(intent);
            }
        } catch (Throwable e) {
            Logput.e("Ignored Exception", e);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Settings are saved before cancelling the cache task, and each step has its own try so a
        // failed save does not stop the cancel.
        Logput.i("onPause()");

        try {
            // Writes the viewer settings and annotation data to the setting file; getViewerSetting
            // is still null if the page never reported settings, and any error is only logged.
            AppUtil.saveViewerSetting(getScreenSize(), getViewerSetting(), getAnnotationData(), new File(getSettingPath()), new File(getSettingPath()));
        } catch (Throwable e) {
            Logput.e("Ignored Exception", e);
        }

        try {
            // キャッシュ作成中なら中断
            if (createCacheTask != null) {
                // cancel(false) does not interrupt a running worker thread; the task is only
                // marked as cancelled.
                createCacheTask.cancel(false);
            }

            // 解析ログを取得
            if (mEnableAnalyticsLog) {
                // The log arrives later through the getAnalyticsLog callback, which appends it to
                // mAnalyticsLogFilePath.
                mJSInterface.getAnalyticsLog(true);
            }
        } catch (Throwable e) {
            Logput.e("Ignored Exception", e);
        }

        // The superclass runs last, after saving and cancelling are done.
        super.onPause();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Logput.i("onDestroy()");

        try {
            // The WebView is destroyed and dropped before the cache data and the local server are
            // released.
            mWebView.destroy();
            mWebView = null;

            // キャッシュデータ破棄
            CacheManager.getInstance().clearData();

            // ローカルWebサーバ停止
            if (mWebServer != null) {
                // A server exists only when openContent was given an epub path starting with "/".
                mWebServer.stop();
            }

            // Removes the variations seed files again on exit, as onCreate does on entry.
            clearWebViewVariationsData(this);
        } catch (Throwable e) {
            Logput.e("Ignored Exception", e);
        }

        super.onDestroy();
    }

    /**
     * 選択メニュー起動時に呼び出される。
     *
     * @param mode
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Runs whenever text selection opens a contextual action mode: the default copy, share and
        // select-all items are stripped, and from Android 6.0, with text markers enabled, a text
        // marker item is added.
        Menu menu = mode.getMenu();

        // メニューアイテムの削除
        removeDefaultMenuItem(menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mEnableTextMarker) {
            // テキストマーカーメニューの追加
            menu.add(R.string.ep_text_marker).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Acts on oldEventData, the last selection reported through textSelected; it
                    // is null if the page has not reported a selection yet.
                    mTextMarker.showCreateTextMarkerDialog(oldEventData);
                    // Returning false tells the menu the click was not consumed, so normal item
                    // handling goes on.
                    return false;
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Makes the floating action bar recompute its position now that its items have
            // changed.
            mode.invalidateContentRect();
        }

        super.onActionModeStarted(mode);
    }

    /**
     * デフォルトアイテムから、
     * 1) コピー
     * 2) 共有
     * 3) すべて選択
     * を削除
     *
     * @param menu
     */
    private void removeDefaultMenuItem (Menu menu) {
        // Items are matched by their visible title, so a removal happens only when the resource
        // string equals the title shown in the menu; an item with any other title stays.
        removeMenuItemByTitle(menu, this.getResources().getString(android.R.string.copy)); // コピーの削除
        removeMenuItemByTitle(menu, this.getResources().getString(R.string.ep_share)); // 共有の削除
        removeMenuItemByTitle(menu, this.getResources().getString(android.R.string.selectAll)); // すべて選択の削除
    }

    /**
     * MenuItem を削除
     *
     * @param menu menuアイテムオブジェクト
     * @param itemTitle 削除するmenuアイテムのtitle
     */
    private void removeMenuItemByTitle(Menu menu, String itemTitle) {
        // Only the first item with the given title is removed; the break also stops the loop from
        // going on with indexes shifted by the removal.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getTitle().equals(itemTitle)) {
                menu.removeItem(menuItem.getItemId());

                break;
            }
        }
    }

    // イベントハンドラ
    public Handler getHandler() {
        // Lets helper classes post to the same handler as the activity; MediaOverlayDialog
        // receives it directly in onCreate.
        return mHandler;
    }

    // イベントハンドラ
    private final Handler mHandler = new Handler() {
        // Created while the activity is constructed, so it is bound to the main looper; each
        // MESSAGE_* id is dispatched to its handler method, unknown ids are ignored, and any
        // Throwable is logged.
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // リーダー初期化完了
                    case MESSAGE_READER_INITIALIZED:
                        onReaderInitialized();
                        break;
                    // WebView作成完了
                    case MESSAGE_READER_VIEW_CREATED:
                        onReaderViewCreated();
                        break;
                    // ページが変更された
                    case MESSAGE_PAGE_CHANGED:
                        onPageChanged();
                        break;
                    // 目次テキストデータを取得
                    case MESSAGE_TOC_ACQUIRED:
                        mLeftDrawer.onMessageTocAcquired();
                        break;
                    // PackageInfoが取得された
                    case MESSAGE_PACKAGE_INFO_ACQUIRED:
                        onMessagePackageInfoAcquired();
                        break;
                    // ViewerSettingが取得された
                    case MESSAGE_VIEWER_SETTING_ACQUIRED:
                        onMessageViewerSettingAcquired();
                        break;
                }
            } catch (Throwable t) {
                Logput.e("Ignored Exception", t);
            }
        }
    };

    /**
     * リーダー初期化完了
     */
    private void onReaderInitialized() {
        // スクロール移動時の移動閾値を100に設定する
        mJSInterface.setReadiumConfigIntValue("movePageThreshold", 100);

        // ページアニメーションを設定する
        if (mPageAnimationType == PageAnimationType.SlideHorizontal) {
            // Only the slide animation is sent; for PileUp, the default, no value is set and the
            // reader keeps its own setting.
            mJSInterface.setReadiumConfigStringValue("pageAnimationType", "slideHorizontal");
        }

        // コンテンツの上下マージンを50に設定する
        mJSInterface.setReadiumConfigIntValue("columnTopMargin", 50);
        // Top and bottom column margins are both set to 50 in the reader configuration.
        mJSInterface.setReadiumConfigIntValue("columnBottomMargin", 50);

        // TextMarkerの有効化設定
        mJSInterface.setReadiumConfigBooleanValue("enableAnnotationTextMarker", mEnableTextMarker);

        // テキストコピー保護を無効化
        mJSInterface.setReadiumConfigBooleanValue("protectTextCopy", false);
    }

    /**
     * WebView作成完了
     */
    private void onReaderViewCreated() {
        // Asks only for values not known yet; the answers come back on their own through
        // getRenditionLayoutResult, getPageDirectionResult and getPackageInfoResult.
        if (mRenditionLayout == RenditionLayout.Unknown) {
            mJSInterface.getRenditionLayout();
        }
        if (mPageDirection.isEmpty()) {
            mJSInterface.getPageDirection();
        }

        if (mPackageInfo == null) {
            mJSInterface.getPackageInfo();
        }

        // Bookmarks and text markers from the setting file are pushed into the page and the full
        // lists are read back to feed the drawer; both are pushed only when the stored bookmark
        // list is not null.
        if (mAnnotationData.getBookmarks() != null) {
            try {
                // 保存しているブックマークデータを設定
                mJSInterface.setBookmarks(mAnnotationData.getBookmarks(), true);
                mJSInterface.setTextMarkers(mAnnotationData.getTextMarkers());
                mJSInterface.getAllBookmarks(1, true);
                mJSInterface.getAllTextMarkers(1, true, true);
            } catch (JSONException e) {
                Logput.e("Ignored Exception", e);
            }
        }

        try {
            // Drawing data has its own try, so a JSON error while pushing bookmarks does not stop
            // it.
            if (mAnnotationData.getDrawingData() != null) {
                mJSInterface.setAllDrawingData(mAnnotationData.getDrawingData());
            }
        } catch (JSONException e) {
            Logput.e("Ignored Exception", e);
        }

        // 解析ログを開始
        if (mEnableAnalyticsLog) {
            // Log collection is switched on or off on each view creation to match the intent flag.
            mJSInterface.startCollectAnalyticsLog();
        } else {
            mJSInterface.stopCollectAnalyticsLog();
        }
    }

    /**
     * ページが変更された
     */
    private void onPageChanged() {
        // paginationChanged stored mCurrentPageInfo just before sending this message; the frame
        // width and viewer settings are asked for again so mWebView and mViewerSetting follow the
        // page.
        mJSInterface.getEpubReaderFrameWidth();
        mJSInterface.getViewerSettings();
        updatePageInfo();

        // Posted so the zoom runs after this message is handled; zoomBy exists only from Lollipop,
        // hence the version check.
        mHandler.post(new Runnable(){
            public void run() {
                try {
                    // 0.02%拡大
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        mWebView.zoomBy(0.02f);
                } catch (Throwable t) {
                    Logput.e("Ignored Exception", t);
                }
            }
        });
    }

    /**
     * Runs on the handler after getPackageInfoResult stored mPackageInfo; a maximum height of zero
     * or less is not forwarded, so the client keeps whatever limit it already had.
     */
    private void onMessagePackageInfoAcquired() {
        if (mPackageInfo.getMaxHeightMM() > 0) {
            // 最大高さを設定する
            mWebviewClient.setMaxHeightMM(mPackageInfo.getMaxHeightMM());
        }
    }

    /**
     * ViewerSetting取得完了
     */
    private void onMessageViewerSettingAcquired() {
        // 設定ボタンを有効化する
        findViewById(R.id.button_setting1).setEnabled(true);
        // Both variants are enabled, because hideToolbarButtonText decides which of them is
        // visible.
        findViewById(R.id.button_setting2).setEnabled(true);
    }

    /**
     * Kept so onPause can cancel it; openContent replaces it for each streaming file it opens.
     */
    private CreateCacheTask createCacheTask;

    /**
     * URL of the reader page; openContent falls back to the bundled asset page when the intent
     * does not give one.
     */
    private String mReaderPath;
    /**
     * After openContent this is the value sent as the "epub" option; a local path is replaced by
     * the loopback server URL.
     */
    private String mEpubPath;
    /**
     * Decides the screenshot flag, the cache task, the distribution URL and the wording of the
     * missing-file error.
     */
    private FileType mFileType;
    /**
     * The settings file that openContent reads and onPause writes.
     */
    private String mSettingPath;

    /**
     * コンテンツを開く
     * @param intent
     * @throws UnsupportedEncodingException
     */
    private void openContent(Intent intent) throws UnsupportedEncodingException {
        // reader.htmlのパス
        mReaderPath = intent.getExtras().getString("readerPath");
        // The intent must carry extras: without them getExtras() is null, the first read throws,
        // and onResume logs the NullPointerException.
        if (mReaderPath == null){
            // Default reader page, so mReaderPath is never null after this point.
            mReaderPath = "file:///android_asset/cloud-reader-lite/index.html";
        }

        // epubのパス
        mEpubPath = intent.getExtras().getString("epubPath");
        // epub形式
        mFileType = FileType.getFromValue(intent.getExtras().getInt("fileType"));
        // 設定ファイルのパス
        mSettingPath = intent.getExtras().getString("settingPath");
        // キャッシュファイルのパス
        mCacheDirPath = intent.getExtras().getString("cacheDirPath");
        // 目次ページを非表示にするかどうかのフラグ
        mLeftDrawer.setHidePageOnToc(intent.getExtras().getBoolean("hidePageOnToc", false));
        // ブックマークページを非表示にするかどうかのフラグ
        mLeftDrawer.setHidePageOnBookmark(intent.getExtras().getBoolean("hidePageOnBookmark", false));
        // 検索結果ページを非表示にするかどうかのフラグ
        mLeftDrawer.setHidePageOnSearchResult(intent.getExtras().getBoolean("hidePageOnSearchResult", false));
        // 手書きの有効化フラグ
        mEnableFreehandDrawing = intent.getExtras().getBoolean("enableFreehandDrawing", false);
        // テキストマーカーの有効化フラグ
        mEnableTextMarker = intent.getExtras().getBoolean("enableTextMarker", false);
        // 解析ログの有効化フラグ
        mEnableAnalyticsLog = intent.getExtras().getBoolean("enableAnalyticsLog", false);
        // 解析ログファイルパス
        mAnalyticsLogFilePath = intent.getExtras().getString("analyticsLogFilePath", null);
        // 暗号化鍵
        byte[] key = intent.getExtras().getByteArray("key");
        // ツールバーボタンのタイトル表示
        mShowToolbarButtonTitle = intent.getExtras().getBoolean("showToolbarButtonTitle", true);

        // ページアニメーションタイプ
        mPageAnimationType = PageAnimationType.fromValue(intent.getExtras().getInt("pageAnimationType", 1));

        // URLがスラッシュ始まりの場合は、Webサーバから取得する
        if (mEpubPath != null && mEpubPath.startsWith("/")) {
            if (mWebServer != null) {
                mWebServer.stop();
            }
            mWebServer = WebServer.createInstance();
            mWebServer.setRootDirPath(mEpubPath);
            mWebServer.setFileType(mFileType);
            mWebServer.setKey(key);
            mEpubPath = "http://127.0.0.1:"+ mWebServer.getPort();
        }

        Logput.i("readerPath = " + mReaderPath);
        Logput.i("epubPath = " + mEpubPath);
        Logput.i("fileType = " + mFileType);
        Logput.i("settingPath = " + mSettingPath);
        Logput.i("cacheDirPath = " + mCacheDirPath);
        Logput.i("hidePageOnToc = " + mLeftDrawer.getHidePageOnToc());
        Logput.i("hidePageOnBookmark = " + mLeftDrawer.getHidePageOnBookmark());
        Logput.i("hidePageOnSearchResult = " + mLeftDrawer.getHidePageOnSearchResult());
        Logput.i("enableFreehandDrawing = " + mEnableFreehandDrawing);
        Logput.i("enableAnalyticsLog = " + mEnableAnalyticsLog);
        Logput.i("analyticsLogFilePath = " + mAnalyticsLogFilePath);

        // チェック
        if (mReaderPath.isEmpty() || mEpubPath == null || mEpubPath.isEmpty()) {
            // Stops before the screenshot flag, caching and loading when the reader path is empty
            // or the epub path is missing or empty; the WebView keeps what it was showing.
            return;
        }

        // KREPUB、KREPUBSの場合
        if (mFileType == FileType.KREPUB || mFileType == FileType.KREPUBS) {
            // スクリーンショットを禁止する
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (mShowToolbarButtonTitle == false) {
            // Shows the icon-only buttons and hides the titled layouts.
            hideToolbarButtonText();
        }

        // EPUBS、KREPUBSの場合はキャッシュを作成する
        if (mFileType == FileType.EPUBS || mFileType == FileType.KREPUBS){
            // キャッシュを保存するフォルダを設定
            CacheManager cacheManager = CacheManager.getInstance();
            // Only EPUBS and KREPUBS build a cache; the CacheManager singleton gets its folder and
            // manifest list before the task starts.
            cacheManager.setCacheDirPath(mCacheDirPath);
            // If reading the manifest fails, the list stays null and null is what CreateCacheTask
            // receives.
            List<ManifestItemData> manifestItemList = null;
            try {
                // EPUBからキャッシュ対象のファイル一覧を取得
                manifestItemList = EpubFileUtil.getManifestItemUrls(mEpubPath, key);
                cacheManager.setManifestItemList(manifestItemList);
            } catch(Exception e){
                Logput.v("getManifestItemUrls: " + mEpubPath, e);
            }

            // onResult fades out the progress layout, with 500 as the duration argument, whatever
            // the result type; onProcess posts each progress update to mHandler.
            createCacheTask = new CreateCacheTask(manifestItemList, new CreateCacheTask.ResultListener() {
                @Override
                public void onResult(AsyncTask<Long, Long, Long> task, CreateCacheTask.ResultListener.Type type, String message) {
                    // キャッシュ進捗ロケールを隠す
                    AnimationUtil.fadeOut(mCacheProgressLayout, 500);
                }

                @Override
                public void onProcess(AsyncTask<Long, Long, Long> task, final int processedNum, final int totalNum) {
                    // Posting makes the view updates run on the handler's thread, whichever thread
                    // reports progress.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mCacheProgressLayout.setVisibility(View.VISIBLE);

                                TextView percentText = (TextView) findViewById(R.id.cache_progress_text);
                                // For 3 of 12 items done, the text reads the loading label
                                // followed by ": 3 / 12", and the bar gets max 12 and progress 3.
                                percentText.setText(mActivity.getString(R.string.ep_cache_loading) + ": " + String.format("%d / %d", processedNum, totalNum));

                                SeekBar seekBar = (SeekBar) findViewById(R.id.cache_progress_seekbar);
                                seekBar.setMax(totalNum);
                                seekBar.setProgress(processedNum);

                            } catch (final Throwable e) {
                                Logput.v(e.getMessage(), e);
                                // Any failure while updating the progress views is shown in a
                                // dialog titled "ERROR" carrying the exception message.
                                new AlertDialog.Builder(mActivity)
                                        .setTitle("ERROR")
                                        .setMessage(e.getMessage())
                                        .show();
                            }
                        }
                    });
                }
            });

            // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of on
            // the default serial executor.
            createCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // WebViewクライアントにコンテンツの情報を渡す
        mWebviewClient.setFileType(mFileType);
        // The key is handed to the client only when the intent supplied one.
        if (key != null){
            mWebviewClient.setKey(key);
        }
        if (mFileType == FileType.EPUBS || mFileType == FileType.KREPUBS) {
            // For streaming types the client gets the epub URL, which here may already be the
            // loopback URL built above.
            mWebviewClient.setDistributionUrl(mEpubPath);
        }

        // The placeholder is swapped for the external storage path only at this point, after the
        // server, manifest and cache steps have already used the path as given.
        if (mEpubPath.contains("[EXTERNAL_STORAGE_DIR]")) {
            File exStorage = Environment.getExternalStorageDirectory();
            mEpubPath = mEpubPath.replace("[EXTERNAL_STORAGE_DIR]", exStorage.getAbsolutePath());
            Logput.i("epubPath = " + mEpubPath);
        }

        try {
            // Fills mStoredViewerSetting and mAnnotationData from the setting file; on failure the
            // error is logged and the earlier values stay.
            AppUtil.loadViewerSetting(getScreenSize(), new File(mSettingPath), mStoredViewerSetting, mAnnotationData);
        } catch (Throwable e) {
            Logput.e("Ignored Exception", e);
        }

        // URLにオプションをつけて読み込む
        String loadUrl = mReaderPath + this.getOptionURL(mEpubPath, mStoredViewerSetting);
        Logput.i("loadUrl = " + loadUrl);
        // Loading starts the reader page, which reports back through readerInitialized and
        // readerViewCreated.
        mWebView.loadUrl(loadUrl);
    }

    /**
     * URLにオプションを足す
     * @param url URL文字列
     * @param viewerSetting 設定値
     * @return URL文字列
     * @throws UnsupportedEncodingException
     */
    private String getOptionURL(String url, ViewerSetting viewerSetting) throws UnsupportedEncodingException {
        // A HashMap gives no fixed parameter order, so the order in the query depends on
        // createQueryString.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("epub", url);
        // "goto" is added only when a last page is stored and its JSON conversion succeeds; a
        // failure is logged and the option left out.
        Page page = viewerSetting.getLastPage();
        if (page != null){
            try {
                params.put("goto", page.getJSONObject().toString());
            } catch (Throwable e) {
                Logput.e("Ignored Exception", e);
            }
        }
        // A font size of zero or less leaves out "font-size", so the reader applies its own
        // default.
        if (viewerSetting.getFontSize() > 0){
            params.put("font-size", String.valueOf(viewerSetting.getFontSize()));
        }
        // Theme and view mode are always sent, so both must be non-null in the stored settings.
        params.put("theme", viewerSetting.getTheme().getValue());
        params.put("view-mode", viewerSetting.getViewMode().getValue());

        // Built by URLUtil from the map above.
        return URLUtil.createQueryString(params);
    }

    /*
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the drawing toolbar is shown, every key, back included, stops drawing and is
        // consumed; drawingFinished later hides the toolbar and turns events back on.
        if (mDrawingToolbar.isShown()) {
            mJSInterface.stopDrawing();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * ツールバーのボタンの状態を初期化
     */
    private void initToolbarButtonsState() {
        // Search and freehand buttons stay hidden until updatePageInfoCompleted chooses them from
        // the rendition layout.
        findViewById(R.id.button_search_layout).setVisibility(View.GONE);
        findViewById(R.id.button_freehand_memo_layout).setVisibility(View.GONE);
        // 設定ボタン
        findViewById(R.id.button_setting1).setEnabled(false);
        findViewById(R.id.button_setting2).setEnabled(false);
        // メディアオーバーレイ
        mMediaOverlayDialog.dismiss();
    }

    /**
     * ツールバーのボタンテキストを非表示にする
     */
    private void hideToolbarButtonText() {
        // 検索ボタン
        findViewById(R.id.button_search1).setVisibility(View.VISIBLE);
        // Each pair has an icon-only button and a titled layout; here the icon-only button is
        // shown and the titled layout hidden.
        findViewById(R.id.button_search2_layout).setVisibility(View.GONE);

        // 手書きボタン
        findViewById(R.id.button_freehand_memo1).setVisibility(View.VISIBLE);
        findViewById(R.id.button_freehand_memo2_layout).setVisibility(View.GONE);

        // ブックマークボタン
        findViewById(R.id.button_bookmark1).setVisibility(View.VISIBLE);
        findViewById(R.id.button_bookmark2_layout).setVisibility(View.GONE);

        // 設定ボタン
        findViewById(R.id.button_setting1).setVisibility(View.VISIBLE);
        findViewById(R.id.button_setting2_layout).setVisibility(View.GONE);

        // メディアオーバーレイ
        findViewById(R.id.button_mediaoverlay1).setVisibility(View.VISIBLE);
        findViewById(R.id.button_mediaoverlay2_layout).setVisibility(View.GONE);
    }

    /**
     * イベントハンドラの定義
     */
    private void setEventHandler() {
        // 戻るボタン
        Button backButton = (Button)findViewById(R.id.button_back);
        // Finishing the activity leads to onPause, which saves the settings, and then onDestroy.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logput.d("click Back");
                finish();
            }
        });

        // リストボタン
        View.OnClickListener onClickListListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mLeftDrawer.openCurrentView();
                } catch (Throwable e) {
                    Logput.e("Ignored Exception", e);
                }
            }
        };
        // Both drawer buttons share one listener, and a Throwable from opening the drawer is only
        // logged.
        findViewById(R.id.button_left_drawer1).setOnClickListener(onClickListListener);
        findViewById(R.id.button_left_drawer2).setOnClickListener(onClickListListener);

        // フリーハンドメモボタン
        View.OnClickListener onClickFreehandListener = new View.OnClickListener() {
            // Order matters: the toolbar is shown, the page enters drawing mode, and then WebView
            // gesture events are turned off until drawingFinished turns them back on.
            @Override
            public void onClick(View v) {
                // ツールバーを表示
                mActivity.showDrawingToolbar(true);
                // 手書きモードを開始
                mJSInterface.startDrawing();
                // イベントを無効にする
                mWebView.disableEvent();
            }
        };
        findViewById(R.id.button_freehand_memo1).setOnClickListener(onClickFreehandListener);
        findViewById(R.id.button_freehand_memo2).setOnClickListener(onClickFreehandListener);

        // メディアオーバーレイボタン
        findViewById(R.id.button_mediaoverlay_layout).setVisibility(View.GONE);
        View.OnClickListener onClickMediaOverlayListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // メディアオーバーレイダイアログを表示する
                mMediaOverlayDialog.show();
            }
        };
        findViewById(R.id.button_mediaoverlay1).setOnClickListener(onClickMediaOverlayListener);
        findViewById(R.id.button_mediaoverlay2).setOnClickListener(onClickMediaOverlayListener);

        // ブックマークボタン
        View.OnClickListener onClickBookmarkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds or removes the bookmark and then asks for fresh state.
                toggleBookmarkForCurrentPage();
            }
        };
        findViewById(R.id.button_bookmark1).setOnClickListener(onClickBookmarkListener);
        findViewById(R.id.button_bookmark2).setOnClickListener(onClickBookmarkListener);

        // 設定（設定メニューポップアップ）
        View.OnClickListener onClickSettingListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingMenu();
            }
        };
        findViewById(R.id.button_setting1).setOnClickListener(onClickSettingListener);
        findViewById(R.id.button_setting2).setOnClickListener(onClickSettingListener);

        // ページのスクロールバー
        setupPageSlider();

        // リンクバックレイアウト非表示
        mLinkBackLayout.setVisibility(View.GONE);

        // リンクバックボタン
        mLinkBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent page; remove on an empty list would throw, so this relies
                // on the layout being hidden as soon as the list empties.
                Page targetPage = mLinkBackList.remove(mLinkBackList.size() - 1);
                if (targetPage != null) {
                    mJSInterface.openPageByCfi(targetPage);
                }
                if (mLinkBackList.size() == 0) {
                    mLinkBackLayout.setVisibility(View.GONE);
                }
            }
        });

        // リンクバック閉じるボタン
        mCloseLinkBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //リンクバックリストをクリア
                mLinkBackList.clear();
                //リンクバックレイアウト非表示
                mLinkBackLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 現在ページのブックマーク追加／削除
     */
    private void toggleBookmarkForCurrentPage() {
        // The choice uses mBoomarkExist from the last getBookmarkOfCurrentPage reply, and the two
        // requests after it refresh the icon and the drawer list.
        if (mBoomarkExist) {
            mJSInterface.removeBookmarkOfCurrentPage();
        } else {
            // New bookmarks are added with an empty title.
            mJSInterface.addBookmarkToCurrentPage("");
        }
        mJSInterface.getBookmarkOfCurrentPage();
        mJSInterface.getAllBookmarks(1, true);
    }

    /**
     * 情報ダイアログ表示
     */
    private void showInfoDialog() {
        // mPackageInfo is used without a null check; getPackageInfoResult sets it.
        final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.ep_info_dialog, null);

        // Title
        String title = mPackageInfo.getTitle();
        // Each of the five fields is shown only when it is non-null and non-empty; otherwise its
        // whole row is hidden.
        if (title != null && !title.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.info_item_title).findViewById(R.id.item_name)).setText(getString(R.string.ep_info_title_name));
            ((TextView) dialogView.findViewById(R.id.info_item_title).findViewById(R.id.item_value)).setText(title);
        } else {
            dialogView.findViewById(R.id.info_item_title).setVisibility(View.GONE);
        }

        // Author
        String author = mPackageInfo.getAuthor();
        if (author != null && !author.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.info_item_author).findViewById(R.id.item_name)).setText(getString(R.string.ep_info_author_name));
            ((TextView) dialogView.findViewById(R.id.info_item_author).findViewById(R.id.item_value)).setText(author);
        } else {
            dialogView.findViewById(R.id.info_item_author).setVisibility(View.GONE);
        }

        // Publisher
        String publisher = mPackageInfo.getPublisher();
        if (publisher != null && !publisher.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.info_item_publisher).findViewById(R.id.item_name)).setText(getString(R.string.ep_info_publisher_name));
            ((TextView) dialogView.findViewById(R.id.info_item_publisher).findViewById(R.id.item_value)).setText(publisher);
        } else {
            dialogView.findViewById(R.id.info_item_publisher).setVisibility(View.GONE);
        }

        // Pubdate
        String pubdate = mPackageInfo.getPubdate();
        if (pubdate != null && !pubdate.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.info_item_pubdate).findViewById(R.id.item_name)).setText(getString(R.string.ep_info_pubdate_name));
            ((TextView) dialogView.findViewById(R.id.info_item_pubdate).findViewById(R.id.item_value)).setText(pubdate);
        } else {
            dialogView.findViewById(R.id.info_item_pubdate).setVisibility(View.GONE);
        }

        // Right
        String right = mPackageInfo.getRight();
        if (right != null && !right.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.info_item_right).findViewById(R.id.item_name)).setText(getString(R.string.ep_info_right_name));
            ((TextView) dialogView.findViewById(R.id.info_item_right).findViewById(R.id.item_value)).setText(right);
        } else {
            dialogView.findViewById(R.id.info_item_right).setVisibility(View.GONE);
        }

        // The OK button has no listener, so it only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
            .setTitle(getString(R.string.ep_info_dialog_title))
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Rows of the popup that was shown last; each call to showSettingMenu replaces them.
     */
    LinearLayout mSettingButtonLayout;
    LinearLayout mContentInfoButtonLayout;

    /**
     * 設定ポップアップメニュー表示
     */
    private void showSettingMenu() {
        // A fresh popup is inflated on every click.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        View poppupView = inflater.inflate(R.layout.ep_setting_menu, null);

        final PopupWindow popup = new PopupWindow();
        popup.setContentView(poppupView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the popup take focus, so key events such as back go to it.
        popup.setFocusable(true);

        // The popup is anchored under whichever settings button is visible; hideToolbarButtonText
        // decides which one that is.
        if (findViewById(R.id.button_setting1).getVisibility() == View.VISIBLE) {
            popup.showAsDropDown(findViewById(R.id.button_setting1));
        }

        if (findViewById(R.id.button_setting2).getVisibility() == View.VISIBLE) {
            popup.showAsDropDown(findViewById(R.id.button_setting2));
        }

        mSettingButtonLayout = (LinearLayout)poppupView.findViewById(R.id.ep_setting_button_layout);
        mSettingButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is dismissed before the dialog opens.
                popup.dismiss();
                showSettingDialog();
            }
        });

        mContentInfoButtonLayout = (LinearLayout)poppupView.findViewById(R.id.ep_content_info_button_layout);
        mContentInfoButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                showInfoDialog();
            }
        });
    }

    /**
     * 設定ダイアログ表示
     */
    private void showSettingDialog() {
        // Each section below decides its own visibility from the rendition layout.
        final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.ep_setting_dialog, null);

        setupFontSizeSetting(dialogView);
        setupZoomSetting(dialogView);
        setupThemeSetting(dialogView);
        setupViewModeSetting(dialogView);

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
            .setTitle(getString(R.string.ep_setting_dialog_title))
            .setView(dialogView)
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * フォントサイズ設定
     * @param dialogView ダイアログView
     */
    private void setupFontSizeSetting(final View dialogView) {
        // Only Fixed hides the font row; Reflow and Unknown both show it.
        if (mRenditionLayout == RenditionLayout.Fixed) {
            // Fixedレイアウトの場合は、フォント項目を非表示
            dialogView.findViewById(R.id.layout_font).setVisibility(View.GONE);
        } else {
            // Font項目（Reflowable）
            ((TextView) dialogView.findViewById(R.id.text_font)).setText(getString(R.string.ep_setting_font));
            ((TextView) dialogView.findViewById(R.id.text_font_value)).setText(String.valueOf(mViewerSetting.getFontSize()));
            // Font(-)ボタン
            ((ImageButton) dialogView.findViewById(R.id.button_font_minus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps of 10; updateFontSize clamps the result.
                    updateFontSize(dialogView, mViewerSetting.getFontSize() - 10);
                }
            });
            // Font(+)ボタン
            ((ImageButton) dialogView.findViewById(R.id.button_font_plus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateFontSize(dialogView, mViewerSetting.getFontSize() + 10);
                }
            });
        }
    }

    /**
     * フォントサイズ設定更新
     * @param dialogView ダイアログView
     * @param fontSize フォントサイズ
     */
    private void updateFontSize(final View dialogView, int fontSize) {
        // Clamped to 50 to 200; at 50 the minus button asks for 40, which becomes 50, equals the
        // current size and returns without calling the page.
        if (fontSize < 50) {
            fontSize = 50;
        } else if (fontSize > 200) {
            fontSize = 200;
        }

        if (fontSize == mViewerSetting.getFontSize()) {
            return;
        }

        mViewerSetting.setFontSize(fontSize);
        ((TextView) dialogView.findViewById(R.id.text_font_value)).setText(String.valueOf(mViewerSetting.getFontSize()));
        // The local setting and label are updated before the page is told.
        mJSInterface.setFontSize(fontSize);
    }

    /**
     * ズーム設定
     * @param dialogView ダイアログView
     */
    private void setupZoomSetting(final View dialogView) {
        // The zoom row is always hidden here; its value and buttons are still set up.
        dialogView.findViewById(R.id.layout_zoom).setVisibility(View.GONE);
        // Zoom項目
        ((TextView) dialogView.findViewById(R.id.text_zoom)).setText(getString(R.string.ep_setting_zoom));
        ((TextView)dialogView.findViewById(R.id.text_zoom_value)).setText(String.valueOf(Math.round(mViewerSetting.getZoom())));
        // Zoom(-)ボタン
        ((ImageButton) dialogView.findViewById(R.id.button_zoom_minus)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateZoom(dialogView, mViewerSetting.getZoom() - 10);
            }
        });
        // Zoom(+)ボタン
        ((ImageButton) dialogView.findViewById(R.id.button_zoom_plus)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateZoom(dialogView, mViewerSetting.getZoom() + 10);
            }
        });
    }

    /**
     * ズーム値設定更新
     * @param dialogView ダイアログView
     * @param zoom ズーム値
     */
    private void updateZoom(final View dialogView, double zoom) {
        // The lower bound is the default zoom and the upper bound 200; if the default is 100 and
        // the zoom is 100, minus asks for 90, which becomes 100 and changes nothing.
        if (zoom < mViewerSetting.getDefaultZoom()) {
            zoom = mViewerSetting.getDefaultZoom();
        } else if (zoom > 200) {
            zoom = 200;
        }

        if (zoom == mViewerSetting.getZoom()) {
            return;
        }

        mViewerSetting.setZoom(zoom);
        ((TextView) dialogView.findViewById(R.id.text_zoom_value)).setText(String.valueOf(mViewerSetting.getZoom()));
        // Like the font size, the local value changes first and then the page is told.
        mJSInterface.setZoom(zoom);
    }

    /**
     * テーマ設定
     * @param dialogView ダイアログView
     */
    private void setupThemeSetting(final View dialogView) {
        // Hidden only for Fixed layouts.
        if (mRenditionLayout == RenditionLayout.Fixed) {
            // Fixedレイアウトの場合は、テーマ項目を非表示
            dialogView.findViewById(R.id.layout_theme).setVisibility(View.GONE);
        } else {
            // Theme項目
            ((TextView) dialogView.findViewById(R.id.text_theme)).setText(getString(R.string.ep_setting_theme));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Adapter positions equal Theme indexes, so a selected position maps back through
            // getFromIndex.
            for (int i = 0; i < Theme.getNumberOfTheme(); i++) {
                adapter.add(Theme.getDisplayNameFromIndex(mActivity, i));
            }
            Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner_theme);
            spinner.setAdapter(adapter);
            // The initial selection is set before the listener; Spinner still reports it once
            // after layout, and the equality check below keeps that report from being sent to the
            // page.
            spinner.setSelection(mViewerSetting.getTheme().getIndex());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mViewerSetting.getTheme().getIndex() == position) {
                        return;
                    }

                    Theme theme = Theme.getFromIndex(position);
                    mViewerSetting.setTheme(theme);
                    mJSInterface.setTheme(theme.getValue());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * ビューモード設定
     * @param dialogView ダイアログView
     */
    private void setupViewModeSetting(View dialogView) {
        // Boolean.TRUE.equals treats a writing mode that is not known yet (null) as horizontal, so
        // the row is hidden only once vertical writing has been reported.
        if (mRenditionLayout == RenditionLayout.Reflow && Boolean.TRUE.equals(mIsVerticalWriting)) {
            // Reflowレイアウトかつ縦書きの場合は、ビューモード項目を非表示
            dialogView.findViewById(R.id.layout_view_mode).setVisibility(View.GONE);
        } else {
            // ViewMode項目
            ((TextView) dialogView.findViewById(R.id.text_view_mode)).setText(getString(R.string.ep_setting_view_mode));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Positions match ViewMode indexes, as with themes.
            for (int i = 0; i < ViewMode.getNumberOfViewMode(); i++) {
                adapter.add(ViewMode.getDisplayNameFromIndex(mActivity, i));
            }
            Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner_view_mode);
            spinner.setAdapter(adapter);
            spinner.setSelection(mViewerSetting.getViewMode().getIndex());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mViewerSetting.getViewMode().getIndex() == position) {
                        return;
                    }

                    ViewMode viewMode = ViewMode.getFromIndex(position);
                    mViewerSetting.setViewMode(viewMode);
                    mJSInterface.setViewMode(viewMode.getValue());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * ページのスクロールバーの設定
     */
    private void setupPageSlider() {
        final SeekBar seekBar = (SeekBar) findViewById(R.id.seek_page);
        final TextView textView = (TextView) findViewById(R.id.text_page);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For Reflow the bar value is passed on unchanged, because getPageIndicatorInfo
                // fills the bar with the percentage; other layouts add 1 because the bar is
                // zero-based, so progress 0 opens page 1.
                if (mRenditionLayout == RenditionLayout.Reflow) {
                    int pageValue = seekBar.getProgress();
                    mJSInterface.openPage(pageValue);
                } else {
                    int pageValue = seekBar.getProgress() + 1;
                    mJSInterface.openPage(pageValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the drag live: a temporary PageInfo is built from the bar
                // value and the current max; for a fixed layout, progress 4 with max 10 shows "5 /
                // 10".
                double pageProgress;

                if (mRenditionLayout == RenditionLayout.Reflow) {
                    pageProgress = seekBar.getProgress();
                } else {
                    pageProgress = seekBar.getProgress() + 1;
                }

                PageInfo pageInfo = new PageInfo(pageProgress, mCurrentPageInfo.getMax(), false, false);
                PageIndicatorInfo pageIndicatorInfo = getPageIndicatorInfo(pageInfo);
                textView.setText(pageIndicatorInfo.textViewMessage);
            }
        });
    }

    /**
     * コントローラーの表示マージンを更新
     */
    private void updateControllerMargin() {
        // Insets come from ActivityUtil; both bars must use MarginLayoutParams or the casts below
        // throw.
        Rect padding = null;

        padding = ActivityUtil.getSystemWindowPadding(this);
        Logput.v("window padding: " + padding);

        ViewGroup.MarginLayoutParams lp;

        lp = (ViewGroup.MarginLayoutParams)mTopControlLayout.getLayoutParams();
        // The top bar takes the left, top and right insets and the bottom bar the left, right and
        // bottom ones, while the drawer gets the whole rectangle.
        lp.setMargins(padding.left, padding.top, padding.right, 0);

        lp = (ViewGroup.MarginLayoutParams)mBottomControlLayout.getLayoutParams();
        lp.setMargins(padding.left, 0, padding.right, padding.bottom);

        mLeftDrawer.setMargin(padding);
    }

    /**
     * コントローラの表示/非表示
     * @param isShow 表示/非表示
     */
    private void showController(boolean isShow) {
        // Margins are refreshed on every toggle; INVISIBLE hides the bars but keeps their layout
        // space.
        updateControllerMargin();
        mTopControlLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        mBottomControlLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        if (isShow) {
            showSystemUI();
        } else {
            hideSystemUI();
        }
    }

    /**
     * 手書きツールバー表示/非表示
     * @param isShow 表示/非表示
     */
    private void showDrawingToolbar(boolean isShow) {
        // Drawing mode hides the top bar, keeps the bottom bar and removes the page controls;
        // closing it hides both bars and brings the page controls back, leaving the controller
        // hidden.
        if (isShow) {
            mTopControlLayout.setVisibility(View.INVISIBLE);
            mBottomControlLayout.setVisibility(View.VISIBLE);
            mPageControlLayout.setVisibility(View.GONE);
            mDrawingToolbar.show();
        } else {
            mTopControlLayout.setVisibility(View.INVISIBLE);
            mBottomControlLayout.setVisibility(View.INVISIBLE);
            mPageControlLayout.setVisibility(View.VISIBLE);
            mDrawingToolbar.hide();
        }
    }

    // ページ計算のロケール
    LinearLayout mPageControlLayout = null;
    LinearLayout mCalcPageProgressLayout = null;
    /**
     * Shown by onProcess in openContent and faded out by onResult.
     */
    LinearLayout mCacheProgressLayout = null;

    /**
     * ステータスバー、ナビゲーションバーを非表示にする。
     */
    private void hideSystemUI() {
        // From KitKat the status and navigation bars are hidden and content is laid out full
        // screen; IMMERSIVE keeps them hidden until the user swipes from an edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(0
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            // Before KitKat, requestWindowFeature throws once content is set, so any call after
            // onCreate fails in the empty catch and the flags from the first call stay.
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * ステータスバー、ナビゲーションバーを表示にする。
     */
    private void showSystemUI() {
        // Keeps the layout flags but drops the hide flags, so the bars come back over the content
        // without moving it; below KitKat nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(0
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    // EventHandler
    private MyWebViewEventHandler eventHandler = new MyWebViewEventHandler() {

        /**
         * WebViewがシングルクリックされた
         */
        @Override
        public void onSingleTap() {
            // The top bar's visibility decides the state, so one tap toggles both bars and the
            // system bars.
            boolean isShow = mTopControlLayout.getVisibility() == View.VISIBLE;
            showController(!isShow);
        }

        /**
         * WebViewが右から左にスワイプされた
         */
        @Override
        public void onSwipeRtoL() {
            // ページを開く
            mJSInterface.openPageRight();
        }

        /**
         * WebViewが左から右にスワイプされた
         */
        @Override
        public void onSwipeLtoR() {
            // ページを開く
            mJSInterface.openPageLeft();
        }

        /**
         * 必要なEPUBファイルが見つからないエラー
         */
        @Override
        public void onRequiredEpubFileMissing(String epubPath) {
            // Posted to mHandler; streaming types get their own message, and pressing OK finishes
            // the activity.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 必須のEPUBファイルが見つからない場合
                    int messageId = R.string.ep_required_epub_file_missing;
                    if (mFileType == FileType.EPUBS || mFileType == FileType.KREPUBS) {
                        // EPUBS、KREPUBSの場合
                        messageId = R.string.ep_required_epub_file_missing_for_streaming;
                    }

                    final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.ep_error)
                            .setMessage(messageId)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            });
        }

        @Override
        public void movePagePosition(int moveLeft, int transitionDuration) {
            // Drag positions are passed straight through to the page.
            mJSInterface.movePagePosition(moveLeft, transitionDuration);
        }

        @Override
        public void endMovePagePosition() {
            mJSInterface.endMovePagePosition();
        }

        @Override
        public void resetMovePagePosition(int resetPositionAnimationDuration) {
            mJSInterface.resetMovePagePosition(resetPositionAnimationDuration);
        }
    };

    // WebAppインターフェースイベントハンドラ
    private WebAppInterfaceEventHandler webAppInterfaceEventHandler = new WebAppInterfaceEventHandler() {

        /**
         * リーダーが初期化された
         */
        @Override
        public void readerInitialized() {
            // Lifecycle callbacks become handler messages, so their work runs in handleMessage.
            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_READER_INITIALIZED));
        }

        /**
         * WebViewが作成された
         */
        @Override
        public void readerViewCreated() {
            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_READER_VIEW_CREATED));
        }

        /**
         * ページが変更された
         */
        @Override
        public void paginationChanged(PageInfo info) {
            // Written here, before the message, so onPageChanged reads this value.
            mCurrentPageInfo = info;
            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_PAGE_CHANGED));
        }

        /**
         * 計算済みページ情報JSON文字列が取得された
         */
        @Override
        public void getCalculatedPageInfo(String json) {
        }

        /**
         * ページ情報更新中
         */
        @Override
        public void updatePageInfoProgress(int processedPageNum, int pageInfoContentNum) {
        }

        /**
         * ページ情報更新を開始する。
         */
        @Override
        public void updatePageInfoStarted(int newMax) {
        }

        /**
         * ページ情報更新が完了した。
         * @param info ページ情報
         */
        @Override
        public void updatePageInfoCompleted(PageInfo info) {
            // Stores the info and refreshes the indicator, then posts follow-up requests, several
            // of which run only once.
            mCurrentPageInfo = info;
            updatePageInfo();
            mHandler.post(new Runnable() {
                public void run() {
                    // ページ関連のレイアウトを表示する
                    mPageControlLayout.setVisibility(View.VISIBLE);

                    // Asked for until getVerticalWritingResult fills the field.
                    if (mIsVerticalWriting == null) {
                        mJSInterface.getVerticalWriting();
                    }

                    // 目次テキストデータを取得
                    if (!mLeftDrawer.isTocDataExist()) {
                        // The table of contents is requested only when the drawer has none yet.
                        mJSInterface.getTocObj();
                    }

                    // ブックマークページを取得
                    if (!mIsGetBookmarkPage) {
                        // The flag is set before the request, so later completions do not ask
                        // again.
                        mIsGetBookmarkPage = true;
                        mJSInterface.getAllBookmarks(1, true);
                    }

                    // TextMarkerページを取得
                    if (!mIsGetTextMarkerPageAndText) {
                        mIsGetTextMarkerPageAndText = true;
                        mJSInterface.getAllTextMarkers(1, true, true);
                    }

                    // 現在ページのブックマークを取得
                    mJSInterface.getBookmarkOfCurrentPage();

                    // 検索ボタンレイアウト表示
                    if (mRenditionLayout == RenditionLayout.Reflow) {
                        // Search is offered only for Reflow, and freehand only for Fixed layouts
                        // with freehand enabled.
                        findViewById(R.id.button_search_layout).setVisibility(View.VISIBLE);
                    }

                    // フリーハンドメモ
                    if (mRenditionLayout == RenditionLayout.Fixed && mEnableFreehandDrawing) {
                        findViewById(R.id.button_freehand_memo_layout).setVisibility(View.VISIBLE);
                    }

                    // 目次ボタンの表示切り替え
                    mLeftDrawer.updateButtonsByRenditionLayout(mRenditionLayout);

                    // 解析ログを取得
                    if (mEnableAnalyticsLog) {
                        mJSInterface.getAnalyticsLog(true);
                    }
                }
            });
        }

        /**
         * 目次が取得できた
         */
        @Override
        public void getTocObject(ArrayList<TocItem> tocData) {
            mLeftDrawer.setTocData(tocData);
            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_TOC_ACQUIRED));
        }

        /**
         * レンディションレイアウトの種類が取得できた
         */
        @Override
        public void getRenditionLayoutResult(String renditionLayout) {
            // Stored and handed to the WebView at once, without going through the handler.
            mRenditionLayout = RenditionLayout.getFromValue(renditionLayout);
            mWebView.setRenditionLayout(mRenditionLayout);
        }

        /**
         * ページ送りの向きが取得できた
         */
        @Override
        public void getPageDirectionResult(String pageDirection) {
            // Only the first reported direction is kept; for "RTL" the three seek bars are
            // reversed on the handler's thread.
            if (mPageDirection.isEmpty()) {
                mPageDirection = pageDirection;

                if (mPageDirection.equals("RTL")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SeekBarEx seekPage = (SeekBarEx) findViewById(R.id.seek_page);
                            seekPage.setReverse(true);
                            SeekBarEx calcPageProgress = (SeekBarEx) findViewById(R.id.calc_page_progress_seekbar);
                            calcPageProgress.setReverse(true);
                            SeekBarEx cacheProgress = (SeekBarEx) findViewById(R.id.cache_progress_seekbar);
                            cacheProgress.setReverse(true);
                        }
                    });
                }
            }
        }

        /**
         * 現在のページを取得できた
         */
        @Override
        public void getCurrentPageResult(Page page) {
            // Uses mViewerSetting, which is set only by getViewerSettingsResult.
            mViewerSetting.setLastPage(page);
        }

        /**
         * パッケージ情報が取得できた
         */
        @Override
        public void getPackageInfoResult(PackageInfo packageInfo) {
            // The message leads to onMessagePackageInfoAcquired.
            mPackageInfo = packageInfo;
            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_PACKAGE_INFO_ACQUIRED));
        }

        /**
         * 縦書き様式かどうかを取得できた
         */
        @Override
        public void getVerticalWritingResult(boolean isVerticalWriting) {
            // Boxed into the Boolean field, which stays null until this arrives.
            mIsVerticalWriting = isVerticalWriting;
        }

        /**
         * ビューア設定を取得
         */
        @Override
        public void getViewerSettingsResult(ViewerSetting viewerSetting) {
            // Replaces the whole object; the font and zoom controls then edit this new instance,
            // and onPause saves it.
            mViewerSetting = viewerSetting;
            Logput.i("mViewerSetting = " + mViewerSetting);

            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_VIEWER_SETTING_ACQUIRED));
        }

        /**
         * リンクがクリックされた
         */
        @Override
        public void linkClicked(String href, int linkType, Page currentPage) {
            // 内部リンク以外は処理しない
            if (linkType != 2) {
                // Only link type 2 pushes a link-back entry; every other type returns here.
                return;
            }

            // The current page is pushed unless it equals the last entry, so following two links
            // from one page leaves a single entry; if the last entry is null nothing is added.
            if (mLinkBackList.size() > 0) {
                Page lastPage = mLinkBackList.get(mLinkBackList.size() - 1);
                if (lastPage != null) {
                    if (!lastPage.equalTo(currentPage)) {
                        // リストの最後ページと currentPage が異なる場合
                        mLinkBackList.add(currentPage);
                    }

                    // else: リストの最後ページと currentPage が同じの場合
                    // リストにはスタックしない
                }
            } else {
                mLinkBackList.add(currentPage);
            }

            // The layout is shown on the handler's thread whenever the list has entries.
            if (mLinkBackList.size() > 0) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mLinkBackLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * 現在のページのブックマーク情報を取得
         */
        @Override
        public void getBookmarkOfCurrentPage(final ArrayList<BookmarkItem> bookmarks) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A non-empty list marks the page as bookmarked and switches both bookmark
                    // buttons to the filled icon.
                    int bookmarkResId = R.drawable.ep_bookmark;
                    mBoomarkExist = false;
                    if (bookmarks.size() > 0) {
                        mBoomarkExist = true;
                        bookmarkResId = R.drawable.ep_bookmarked;
                    }
                    ((ImageButton)findViewById(R.id.button_bookmark1)).setImageResource(bookmarkResId);
                    ((ImageButton)findViewById(R.id.button_bookmark2)).setImageResource(bookmarkResId);
                }
            });
        }

        /**
         * 描画設定を取得
         */
        @Override
        public void getDrawingSetting(DrawingSetting setting) {
            // Hands the drawing settings to the toolbar.
            mDrawingToolbar.updateDrawingSetting(setting);
        }

        /**
         * すべてのブックマーク情報を取得
         */
        @Override
        public void getAllBookmarks(ArrayList<BookmarkItem> bookmarks) {
            // Stored in mAnnotationData so onPause saves them, then shown in the drawer.
            mAnnotationData.setBookmarks(bookmarks);
            mLeftDrawer.updateBookmarkList(bookmarks);
        }

        /**
         * サムネイル作成完了
         */
        @Override
        public void createThumbnailResult(int pageNumber, byte[] bitmapBuffer, int width, int height) {
            // The pixel buffer and its size are passed on to the drawer unchanged.
            mLeftDrawer.updateThumbnail(pageNumber, bitmapBuffer, width, height);
        }

        /**
         * 検索結果取得
         */
        @Override
        public void getSearchResult(SearchResult searchResult) {
            mLeftDrawer.updateSearchResult(searchResult);
        }

        /**
         * FreeHand描画開始
         */
        @Override
        public void drawingStarted() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The settings are requested from the handler's thread once drawing has
                    // started.
                    mJSInterface.getDrawingSetting();
                }
            });
        }

        /**
         * Freehand描画終了
         */
        @Override
        public void drawingFinished() {
            // 遅延させて、すべてのFreeHand描画Data（PageList）取得
            mHandler.postDelayed(new Runnable() {
                // Runs 500 ms after drawing ends: the drawing data is requested, the toolbar
                // hidden and WebView events turned back on, in that order.
                @Override
                public void run() {
                    mJSInterface.getAllDrawingData();
                    mActivity.showDrawingToolbar(false);
                    // イベントを有効にする
                    mWebView.enableEvent();
                }
            }, 500);
        }

        /**
         * すべてのFreeHand描画Data（PageList）取得
         * @param drawingData
         */
        @Override
        public void getAllDrawingData(AllDrawingData drawingData) {
            // Stored so onPause saves the drawings with the other annotations.
            mAnnotationData.setDrawingData(drawingData);
        }

        /**
         * 解析ログを取得
         */
        @Override
        public void getAnalyticsLog(String logLine) {
            try {
                // Lines are written only while logging is enabled; a write failure is logged.
                if (mEnableAnalyticsLog)
                    AnalyticsLog.appendLogData(mAnalyticsLogFilePath, logLine);
            } catch (Throwable e) {
                Logput.e("Ignored Exception", e);
            }
        }

        /**
         * EpubReaderFrameWidthを取得
         * @param epubReaderFrameWidth
         */
        @Override
        public void getEpubReaderFrameWidth(int epubReaderFrameWidth) {
            // The width is passed on to the WebView.
            mWebView.setEpubReaderFrameWidth(epubReaderFrameWidth);
        }

        /**
         * メディアオーバーレイが利用可能
         */
        @Override
        public void mediaOverlayAvailable() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the media overlay button that setEventHandler hid.
                    findViewById(R.id.button_mediaoverlay_layout).setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * FollowTextの変更
         */
        @Override
        public void mediaOverlayFollowTextChanged(final boolean enable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The change is forwarded to the dialog on the handler's thread.
                    mMediaOverlayDialog.onFollowTextChanged(enable);
                }
            });
        }

        /**
         * MediaOverlayオーディオ再生開始
         */
        @Override
        public void mediaOverlayAudioPlayed() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Switches to Playing only when not already playing; the pause callback
                    // switches only from Playing to Paused.
                    if (mMediaOverlayDialog.getStatus() != MediaOverlayDialog.Status.Playing) {
                        mMediaOverlayDialog.updateSatus(MediaOverlayDialog.Status.Playing);
                    }
                }
            });
        }

        /**
         * MediaOverlayオーディオ一時停止
         */
        @Override
        public void mediaOverlayAudioPaused() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaOverlayDialog.getStatus() == MediaOverlayDialog.Status.Playing) {
                        mMediaOverlayDialog.updateSatus(MediaOverlayDialog.Status.Paused);
                    }
                }
            });
        }

        /**
         * テキスト選択
         * @param eventData
         */
        @Override
        public void textSelected(final TextSelectedEventData eventData) {
            // A selection equal to the previous one is ignored; the new one is kept for the action
            // mode menu item.
            if (eventData.isEqualTo(oldEventData)) {
                return;
            }
            oldEventData = eventData;

            // Below Android 6.0 the marker dialog opens at once; from 6.0 the item added in
            // onActionModeStarted opens it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Android 6.0未満は、独自メニューを表示する
                        mTextMarker.showCreateTextMarkerDialog(eventData);
                    }
                });
            }
        }

        /**
         * テキストマーカー選択
         * @param eventData
         */
        @Override
        public void textMarkerSelected(final TextMarkerSelectedEventData eventData) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The delete dialog is opened on the handler's thread.
                    mTextMarker.showDeleteTextMarkerDialog(eventData);
                }
            });
        }

        /**
         * すべてのTextMarkerをPageListで取得
         * @param textMarkers
         */
        @Override
        public void getAllTextMarkers(ArrayList<HighlightItem> textMarkers) {
            // Stored for saving, then shown in the drawer.
            mAnnotationData.setTextMarkers(textMarkers);
            mLeftDrawer.updateTextMarkerList(textMarkers);
        }

        @Override
        public void getMediaOverlaySettings(MediaOverlaySettings settings) {
        }

        @Override
        public void settingsApplied() {
        }
    };

    /**
     * PageInfo表示情報
     */
    private class PageIndicatorInfo {
        // SeekBarの最大進捗値
        int seekBarMax;

        // SeekBarの進捗度
        int seekBarProgress;

        // ページ表示用メッセージ
        String textViewMessage;
    }

    /**
     * 計算済みのページ情報から、ページ表示用の情報を取得
     * @param pageInfo 計算済みのページ情報
     * @return PageIndicatorInfo
     */
    private PageIndicatorInfo getPageIndicatorInfo(PageInfo pageInfo) {
        // Reflow shows a percentage, forced to 0 on the first page and 100 on the last; 37.456
        // shows "37.46%" with progress 37. Other layouts show "current / max" on a zero-based bar,
        // so page 5 of 10 gives max 9 and progress 4.
        PageIndicatorInfo result = new PageIndicatorInfo();

        if (mRenditionLayout == RenditionLayout.Reflow) {
            double currentPage = pageInfo.getCurrent();
            if (pageInfo.isFirstPage()) {
                currentPage = 0;
            } else if (pageInfo.isLastPage()) {
                currentPage = 100;
            }
            // String.format uses the default locale, so the decimal separator can be a comma.
            result.textViewMessage = String.format("%.2f%%", currentPage);
            result.seekBarMax = (int) pageInfo.getMax();
            result.seekBarProgress= (int) currentPage;
        } else {
            result.textViewMessage = String.format("%d / %d",
                    (int) pageInfo.getCurrent(),
                    (int) pageInfo.getMax());
            result.seekBarMax = (int) pageInfo.getMax() -1;
            result.seekBarProgress = (int) pageInfo.getCurrent() -1;
        }

        return  result;
    }

    /**
     * 現在のページ情報でページ表示を更新
     */
    private void updatePageInfo() {
        // Posted to mHandler, so bridge callbacks can call it as well as handler code.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PageIndicatorInfo pageIndicatorInfo = getPageIndicatorInfo(mCurrentPageInfo);
                ((TextView) findViewById(R.id.text_page)).setText(pageIndicatorInfo.textViewMessage);

                // The text, maximum and progress all come from one PageIndicatorInfo.
                SeekBar seekBar = (SeekBar) findViewById(R.id.seek_page);
                seekBar.setMax(pageIndicatorInfo.seekBarMax);
                seekBar.setProgress(pageIndicatorInfo.seekBarProgress);
            }
        });
    }

    /**
     * ブックマークタイトル変更
     * @param pageListIndex
     * @param text
     */
    public void updateBookmarkTitle(int pageListIndex, final String text) {
        // The index must be valid for the stored bookmark list; the local title changes before the
        // page is told.
        mAnnotationData.getBookmarks().get(pageListIndex).setTitle(text);
        mJSInterface.updateBookmarkTitle(pageListIndex, text);
    }

    /**
     * 指定ページを開く
     * @param page ページ
     */
    public void openPage(Page page) {
        // Opens the page by its CFI through the bridge.
        mJSInterface.openPageByCfi(page);

    }

    /**
     * 計算済みのページ情報のキャッシュファイルの取得
     * @return ページ情報JSONファイル
     */
    private File getPageInfoCacheFile() {
        // pageInfo.json inside the cache folder taken from the intent.
        return new File(mCacheDirPath, "pageInfo.json");
    }

    /**
     * 計算済みのページ情報キャッシュファイルに保存する。
     *
     * @param json 計算済みのページ情報Json文字列
     */
    private void savePageInfoToCacheFile(String json) {
        try {
            if(!mRenditionLayout.equals("REFLOW")) {
                // Reflowable以外の場合は、キャッシュしない
                return;
            }

            // Missing parent folders are created before the JSON is written as UTF-8; an
            // IOException is only logged.
            File cacheFile = getPageInfoCacheFile();
            Logput.i("save page info to: " + cacheFile);
            cacheFile.getParentFile().mkdirs();
            FileUtil.write(cacheFile, json.getBytes("UTF-8"));
        } catch (IOException e) {
            Logput.e("Ignored Exception", e);
        }
    }

    /**
     * 計算済みのページ情報キャッシュファイルからデータを読み込み、
     * 読み込んだデータをReaderへ設定する。
     */
    private void loadPageInfoFromCacheFile() {
        try {
            File cacheFile = getPageInfoCacheFile();
            // Read only when the file exists; the whole file is decoded as UTF-8 and handed to the
            // page.
            if (cacheFile.exists()) {
                // 計算済みのページ情報Json文字列のキャッシュファイルを読み込む
                String json = new String(FileUtil.readFileData(getPageInfoCacheFile()), "UTF-8");
                Logput.i("load page info from: " + cacheFile);
                mJSInterface.setCalculatedPageInfo(json);
            }
        } catch (IOException e) {
            Logput.e("Ignored Exception", e);
        }
    }

    /**
     * WebViewのバリエーションシードファイルを削除する。
     *
     * @param context
     */
    private void clearWebViewVariationsData(Context context) {
        // The app data folder comes from the package manager, and the two seed files under
        // app_webview are deleted; any exception is printed, not thrown.
        try {
            String dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).applicationInfo.dataDir;
            File variations_Seed = new File(dataDir + "/app_webview/variations_seed");
            File variations_Seed_New = new File(dataDir + "/app_webview/variations_seed_new");
            deleteFile(variations_Seed);
            deleteFile(variations_Seed_New);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overloads Context.deleteFile(String) with a File parameter: the file is deleted only when it
     * exists, the result is logged, and exceptions are printed, not thrown.
     */
    private void deleteFile(File file) {
        try {
            if (file.exists()) {
                boolean isDelete = file.delete();
                Logput.v("delete: " + file + " = " + isDelete);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
