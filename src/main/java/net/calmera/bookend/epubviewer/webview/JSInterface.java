/*
 * Builds JavaScript snippets and runs them in a WebView by loading "javascript:" URLs, driving the
 * reader objects the page exposes as BE_READIUM and READIUM.reader. Commands such as page turns,
 * theme and zoom get no reply. Queries get no return value in Java either: each generated script
 * ends by calling a method, named after the query, on the page-side object named mJSInterFaceName,
 * so every getter here pairs with a result callback that arrives later. Most string arguments go
 * through JSONObject.quote so they become valid JS string literals, while numbers and booleans are
 * concatenated as text. Every call funnels through execJavaScript on the one shared WebView.
 */
package net.calmera.bookend.epubviewer.webview;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;

import net.calmera.bookend.epubviewer.data.AllDrawingData;
import net.calmera.bookend.epubviewer.data.BookmarkItem;
import net.calmera.bookend.epubviewer.data.BookmarkItemArray;
import net.calmera.bookend.epubviewer.data.HighlightItem;
import net.calmera.bookend.epubviewer.data.MediaOverlaySettings;
import net.calmera.bookend.epubviewer.data.Page;
import net.calmera.bookend.epubviewer.data.SearchResultItem;
import net.calmera.bookend.epubviewer.data.TocItem;
import net.calmera.bookendlib.Logput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no reader state of its own, only the WebView to script and the name used for callbacks, so
 * it can be recreated whenever the WebView is.
 */
public class JSInterface {
    /**
     * Every generated script runs in this WebView; loadUrl only queues the script, so nothing here
     * waits for it to finish.
     */
    private WebView mWebView;
    /**
     * Pasted verbatim into scripts as the receiver of result callbacks, so it must be a valid JS
     * expression naming the object the page can call back into.
     */
    private String mJSInterFaceName;

    public JSInterface(WebView webView, String jsInterfaceName) {

        mWebView = webView;
        mJSInterFaceName = jsInterfaceName;
    }

    /**
     * The key is wrapped in single quotes without escaping and the value is inserted as a number,
     * e.g. ("fontSize", 12) gives BE_READIUM.setReadiumConfig('fontSize', 12);.
     */
    public void setReadiumConfigIntValue(String key, int value)
    {
        execJavaScript("BE_READIUM.setReadiumConfig('" + key + "', " + value + ");");
    }

    public void setReadiumConfigBooleanValue(String key, boolean value)
    {
        // Unlike the int and string variants, this passes a third argument, true, to
        // setReadiumConfig.
        execJavaScript("BE_READIUM.setReadiumConfig('" + key + "', " + (value == true ? "true" : "false") + ", true);");
    }

    public void setReadiumConfigStringValue(String key, String value)
    {
        // Both key and value go through JSONObject.quote, so quotes or backslashes in them are
        // escaped rather than ending the literal.
        execJavaScript("BE_READIUM.setReadiumConfig(" + JSONObject.quote(key) + ", " + JSONObject.quote(value) + ");");
    }

    public void openPagePrev() {
        execJavaScript("window.READIUM.reader.openPagePrev()");
    }

    public void openPageNext() {
        execJavaScript("window.READIUM.reader.openPageNext()");
    }

    public void openPageLeft() {
        execJavaScript("window.READIUM.reader.openPageLeft()");
    }

    public void openPageRight() {
        execJavaScript("window.READIUM.reader.openPageRight()");
    }

    public void setViewMode(String mode)
    {
        execJavaScript("window.BE_READIUM.setViewMode(" + JSONObject.quote(mode) + ")");
    }

    public void setFontSize(int fontSize) {
        Logput.d("setFontSize() = " + fontSize);
        execJavaScript("window.BE_READIUM.setFontSize(" + fontSize + ")");
    }

    public void setZoom(double zoom) {
        // Double concatenation always uses a dot, e.g. 1.5 gives setZoom(1.5); very small or large
        // values come out in exponent form such as 1.0E-4, which JS also parses.
        execJavaScript("window.BE_READIUM.setZoom(" + zoom + ")");
    }

    public void resetZoom() {
        execJavaScript("window.BE_READIUM.resetZoom()");
    }

    /**
     * Rounded to two decimals by String.format, e.g. 3.456 becomes 3.46 (with a dot whatever the locale).
     */
    public void openPage(double pageIndex) {
        execJavaScript("window.BE_READIUM.openPage(" + String.format(Locale.US, "%.2f", pageIndex) + ")");
    }

    public void openPage(String idref) {
        execJavaScript("window.BE_READIUM.openPage(" + JSONObject.quote(idref) + ")");
    }

    /**
     * Produces a JS object literal with unquoted keys, not strict JSON, so it is only valid pasted
     * into script text; openPageByCfi and openSearchResult both embed it.
     */
    private String getPageObject(Page page)
    {
        return "{idref: " + JSONObject.quote(page.getIdref()) + ", elementCfi: " + JSONObject.quote(page.getElementCfi()) + "}";
    }

    public void openPageByCfi(Page page) {
        execJavaScript("window.BE_READIUM.openPage(" + getPageObject(page) + ")");
    }

    public void movePagePosition(int moveLeft, int transitionDuration)
    {
        Logput.d("movePagePosition(" + moveLeft + ", " + transitionDuration + ")");
        // Both values are sent as plain integers inside one object, e.g. (120, 300) gives
        // movePagePosition({moveLeft:120, transitionDutaion:300}); the key names are sent exactly
        // as written here.
        execJavaScript(
                "READIUM.reader.movePagePosition({moveLeft:" + moveLeft + ", transitionDutaion:" + transitionDuration + "});"
            );
    }

    public void endMovePagePosition()
    {
        Logput.d("endMovePagePosition()");
        execJavaScript(
                "READIUM.reader.endMovePagePosition();"
        );
    }

    public void resetMovePagePosition(int transitionDuration)
    {
        Logput.d("resetMovePagePosition(" + transitionDuration + ")");
        // Sends only the duration, using the same key spelling as movePagePosition.
        execJavaScript(
                "READIUM.reader.resetMovePagePosition({transitionDutaion:" + transitionDuration + "});"
            );
    }

    public void openTocItem(TocItem tocItem) {
        // Text and url are quoted as strings; the page value is concatenated as is, so it lands in
        // the script as whatever its toString gives.
        execJavaScript("window.BE_READIUM.openTocItem({text:" + JSONObject.quote(tocItem.getText()) + ", url:" + JSONObject.quote(tocItem.getUrl()) + ", page:" + tocItem.getPage() + "})");
    }

    public void openSearchResult(SearchResultItem searchResultItem) {
        // The search hit's location is nested as a full page object under cfi, next to its page
        // value.
        execJavaScript("window.BE_READIUM.openSearchResult({cfi: " + getPageObject(searchResultItem.getCfi()) + ", page: " + searchResultItem.getPage() + "})");
    }

    public void setTheme(String theme) {
        Logput.d("setTheme() = " + theme);
        execJavaScript("window.BE_READIUM.setTheme(" + JSONObject.quote(theme) + ")");
    }

    public void getTocObj() {
        // The TOC is fetched through a JS callback, so the Java-side getTocObject receives it as a
        // JSON string only once the page invokes that function.
        execJavaScript("window.BE_READIUM.getTocObject(function(toc) {" + mJSInterFaceName + ".getTocObject(JSON.stringify(toc));})");
    }
    public void clearTocObjectCache() {
        execJavaScript("window.BE_READIUM.clearTocObjectCache()");
    }

    public void getRenditionLayout() {
        // The layout value is handed straight to the callback without JSON.stringify, unlike
        // getCurrentPage, so it crosses the bridge as a plain value.
        execJavaScript(mJSInterFaceName + ".getRenditionLayoutResult(window.BE_READIUM.getRenditionLayout());");
    }

    public void getPageDirection() {
        execJavaScript(mJSInterFaceName + ".getPageDirectionResult(window.BE_READIUM.getPageDirection());");
    }

    public void getVerticalWriting() {
        execJavaScript(mJSInterFaceName + ".getVerticalWritingResult(window.BE_READIUM.isVerticalWriting());");
    }

    public void getCurrentPage() {
        execJavaScript(mJSInterFaceName + ".getCurrentPageResult(JSON.stringify(window.BE_READIUM.getCurrentPage()));");
    }

    public void getPackageInfo() {
        // Copies just six fields of the package info into a new object before stringifying, so
        // only those fields reach getPackageInfoResult.
        execJavaScript(
                "var info = window.BE_READIUM.getPackageInfo(); "
                + "var ret = {"
                + "'title':info.title, "
                + "'author':info.author, "
                + "'publisher':info.publisher, "
                + "'pubdate':info.pubdate, "
                + "'rights':info.rights, "
                + "'be_max_height_mm':info.be_max_height_mm};" +
                mJSInterFaceName + ".getPackageInfoResult(JSON.stringify(ret));");
    }

    public void getViewerSettings() {
        // Collects seven reader values into one object so a single callback delivers them all; the
        // keys, some hyphenated, are quoted so they stay valid in the literal.
        execJavaScript(
            "var fontSize = window.BE_READIUM.getFontSize(); "
            + "var theme = window.BE_READIUM.getTheme(); "
            + "var currentPage = window.BE_READIUM.getCurrentPage(); "
            + "var viewMode = window.BE_READIUM.getViewMode(); "
            + "var zoomStyle = window.BE_READIUM.getZoomStyle(); "
            + "var zoom = window.BE_READIUM.getZoom(); "
            + "var zoomDefault = window.BE_READIUM.getDefaultZoom(); "
            + "var ret = {"
            + "   'font-size':fontSize, "
            + "   'theme':theme, "
            + "   'currentPage':currentPage, "
            + "   'view-mode':viewMode, "
            + "   'zoom-style':zoomStyle, "
            + "   'zoom':zoom, "
            + "   'zoom-default':zoomDefault" +
            "};" + mJSInterFaceName + ".getViewerSettingsResult(JSON.stringify(ret));");
    }

    public void getThumbnail(int pageIndex) {
        // pageIndex is 1-based: for 3 the script reads thumbList[2], and if the list holds only 2
        // entries it returns early and no callback is made at all. The snippet is wrapped in a
        // function so that return is legal.
        execJavaScript(
                "(function() {" +
                "var thumbList = window.BE_READIUM.getThumbnail();" +
                "if(thumbList.length < " + pageIndex + ") {return;}" +
                "var thumb = thumbList[" + (pageIndex - 1) + "];" +
                mJSInterFaceName + ".getThumbnail(JSON.stringify(thumb));" +
                "})();"
        );
    }

    public void createThumbnail(int pageIndex)
    {
        Logput.d("createThumbnail() = " + pageIndex);
        // pageIndex is echoed as the first callback argument, so a result such as
        // createThumbnailResult(5, "...") can be matched to its request when several are pending.
        execJavaScript(
                "window.BE_READIUM.createThumbnail(" + pageIndex + ", function(thumbItem) {"+
                        mJSInterFaceName + ".createThumbnailResult(" + pageIndex + ", JSON.stringify(thumbItem));});"
        );
    }

    public void execJavaScript(String javaScript) {
        // The script is evaluated in whatever page is loaded at that moment; WebView methods
        // belong on the thread that created the WebView, so every public method here needs to be
        // called from there.
        mWebView.loadUrl("javascript:" + javaScript);
    }

    public void search(String keyword)
    {
        Logput.d("search() = " + keyword);
        // Quote the keyword as a JS string literal so quotes in it don't break the script
        execJavaScript("window.BE_READIUM.search(" + JSONObject.quote(keyword) + ", {htmlText: true});");
    }

    public void getSearchResult()
    {
        Logput.d("getSearchResult()");
        // Passes enableDiff:true to the reader and forwards the whole result object as a JSON
        // string.
        execJavaScript(
                "var searchResult = window.BE_READIUM.getSearchResult({enableDiff:true});"
                + mJSInterFaceName + ".getSearchResult(" + "JSON.stringify(searchResult));"
        );
    }

    public void clearSearchResult()
    {
        Logput.d("clearSearchResult()");
        execJavaScript("window.BE_READIUM.clearSearchResult();");
    }

    public void setEnableRedrawByViewportResize(boolean enable)
    {
        // Converted explicitly to the literal text true or false so the script receives a JS
        // boolean.
        String enableFlag = enable ? "true" : "false";
        Logput.d("setEnableRedrawByViewportResize(" + enableFlag + ")");
        execJavaScript("window.BE_READIUM.setEnableRedrawByViewportResize(" + enableFlag + ");");
    }
    public void redrawWithViewportResize()
    {
        Logput.d("redrawWithViewportResize()");
        // Saves the current flag, forces it on for a single redraw, then restores it, so a setting
        // made through setEnableRedrawByViewportResize is unchanged afterwards.
        execJavaScript(
                "var value = window.BE_READIUM.getEnableRedrawByViewportResize();"
                + "window.BE_READIUM.setEnableRedrawByViewportResize(true);"
                + "window.BE_READIUM.redrawWithViewportResize();"
                + "window.BE_READIUM.setEnableRedrawByViewportResize(value);"
        );
    }

    public void addBookmarkToCurrentPage(String title)
    {
        Logput.d("addBookmarkToCurrentPage(" + title + ")");
        // The title is quoted so any quotes it contains cannot end the literal.
        execJavaScript("window.BE_READIUM.addBookmarkToCurrentPage(" + JSONObject.quote(title) + ");");
    }

    public void removeBookmarkOfCurrentPage()
    {
        Logput.d("removeBookmarkOfCurrentPage()");
        execJavaScript("window.BE_READIUM.removeBookmarkOfCurrentPage();");
    }

    public void getBookmarkOfCurrentPage()
    {
        Logput.d("getBookmarkOfCurrentPage()");
        execJavaScript(
                "var bookmarks = window.BE_READIUM.getBookmarkOfCurrentPage();"
                + mJSInterFaceName + ".getBookmarkOfCurrentPage(JSON.stringify(bookmarks));"
        );
    }

    public void getAllBookmarks()
    {
        Logput.d("getAllBookmarks(");
        execJavaScript(
                "var bookmarks = window.BE_READIUM.getAllBookmarks();"
                        + mJSInterFaceName + ".getAllBookmarks(JSON.stringify(bookmarks));"
        );
    }

    public void getAllBookmarks(int sort, boolean updatePage)
    {
        // Booleans concatenate as true or false, e.g. (1, true) builds {'sort':1,
        // 'updatePage':true}; results come back through the same callback as the no-argument
        // overload.
        String options = "{'sort':" + sort + ", 'updatePage':" + updatePage + "}";
        Logput.d("getAllBookmarks(" + options + ")");
        execJavaScript(
                "var bookmarks = window.BE_READIUM.getAllBookmarks(" + options + ");"
                        + mJSInterFaceName + ".getAllBookmarks(JSON.stringify(bookmarks));"
        );
    }

    public void updateBookmarkTitle(int id, String title)
    {
        Logput.d("getAllBookmarks(" + id + ", " + title + ")");
        // The id goes in as a number and the title as a quoted string.
        execJavaScript("window.BE_READIUM.updateBookmarkTitle(" + id + ", " + JSONObject.quote(title) + ");");
    }

    public void setBookmarks(ArrayList<BookmarkItem> bookmarks, boolean append) throws JSONException
    {
        JSONArray jsonArray = BookmarkItemArray.getJSONFromBookmarks(bookmarks);
        String bookmarksJson = jsonArray.toString();
        String appendFlag = append ? "true" : "false";
        Logput.d("setBookmarks(" + bookmarksJson + ", " + appendFlag + ")");
        // The bookmarks are serialized to JSON text and then quoted again, so the data travels as
        // a JS string literal that JSON.parse turns back into objects in the page. Either step can
        // throw JSONException before any script runs.
        execJavaScript("window.BE_READIUM.setBookmarks(JSON.parse(" + JSONObject.quote(bookmarksJson) + "), " + appendFlag + ");");
    }

    public void startDrawing()
    {
        Logput.d("startDrawing()");
        execJavaScript("window.BE_READIUM.startDrawing({showDialog:false});");
    }

    public void stopDrawing()
    {
        Logput.d("stopDrawing()");
        execJavaScript("window.BE_READIUM.stopDrawing();");
    }

    public void clearDrawing()
    {
        Logput.d("clearDrawing()");
        execJavaScript("window.BE_READIUM.clearDrawing();");
    }

    public void setDrawingSetting(Integer weight, String color) throws JSONException
    {
        Logput.d("setDrawingSetting()");

        JSONObject settings = new JSONObject();
        // A null argument leaves its key out, so only the settings given are sent; with both null
        // the script receives {}.
        if(weight != null) {
            settings.put("weight", weight.intValue());
        }
        if(color != null) {
            settings.put("color", color);
        }

        // JSONObject.toString yields valid JSON, which is also a valid JS object literal here.
        execJavaScript("window.BE_READIUM.setDrawingSetting(" + settings.toString() + ");");
    }

    public void getDrawingSetting()
    {
        Logput.d("getDrawingSetting()");
        execJavaScript(
                "var drawingSetting = window.BE_READIUM.getDrawingSetting();"
                        + mJSInterFaceName + ".getDrawingSetting(JSON.stringify(drawingSetting));"
        );
    }

    public void getAllDrawingData()
    {
        Logput.d("getAllDrawingData()");
        execJavaScript(
                "var drawingData = window.BE_READIUM.getAllDrawingData();"
                + mJSInterFaceName + ".getAllDrawingData(JSON.stringify(drawingData));"
        );

    }

    public void setAllDrawingData(AllDrawingData drawingData) throws JSONException
    {
        Logput.d("setAllDrawingData()");
        // Uses the same double encoding as setBookmarks: serialize, quote as a string literal,
        // then JSON.parse in the page.
        JSONArray json = drawingData.getJSONArray();
        String drawingDataJson = json.toString();

        Logput.d("drawingData = " + drawingDataJson);
        execJavaScript("window.BE_READIUM.setAllDrawingData(JSON.parse(" + JSONObject.quote(drawingDataJson) + "));");
    }

    public void startCollectAnalyticsLog()
    {
        Logput.d("startCollectAnalyticsLog()");
        execJavaScript("window.BE_READIUM.startCollectAnalyticsLog();");
    }

    public void stopCollectAnalyticsLog()
    {
        Logput.d("stopCollectAnalyticsLog()");
        execJavaScript("window.BE_READIUM.stopCollectAnalyticsLog();");
    }

    public void getAnalyticsLog(boolean clear)
    {
        Logput.d("getAnalyticsLog(" + clear + ")");
        String jsStr = "";
        // The clear flag is passed as the option named clear in the call to the reader.
        jsStr += "var logData = window.BE_READIUM.getAnalyticsLog({clear:" + (clear ? "true" : "false") + "});";
        // logData is passed as is, without JSON.stringify.
        jsStr += mJSInterFaceName + ".getAnalyticsLog(logData);";
        execJavaScript(jsStr);
    }

    public void getCalculatedPageInfo()
    {
        Logput.d("getCalculatedPageInfo()");
        String jsStr = "";
        jsStr += "var pageInfo = window.BE_READIUM.getCalculatedPageInfo();";
        jsStr += mJSInterFaceName + ".getCalculatedPageInfo(JSON.stringify(pageInfo));";
        execJavaScript(jsStr);
    }

    public void setCalculatedPageInfo(String pageInfo)
    {
        Logput.d("setCalculatedPageInfo(" + pageInfo + ")");
        String jsStr = "";
        // pageInfo is inserted raw as a JS expression, not quoted, so the caller must pass valid
        // JS object text, such as a JSON object string.
        jsStr += "window.BE_READIUM.setCalculatedPageInfo(" + pageInfo + ");";
        execJavaScript(jsStr);
    }

    public void getEpubReaderFrameWidth()
    {
        Logput.d("getEpubReaderFrameWidth()");
        String jsStr = "";
        jsStr += "var width = window.READIUM.reader.getRootElement().width();";
        // The width is passed as a plain value, not stringified.
        jsStr += mJSInterFaceName + ".getEpubReaderFrameWidth(width);";
        execJavaScript(jsStr);
    }

    public void playMediaOverlay()
    {
        Logput.d("playMediaOverlay()");
        execJavaScript("BE_READIUM.playMediaOverlay();");
    }
    public void pauseMediaOverlay()
    {
        Logput.d("pauseMediaOverlay()");
        execJavaScript("BE_READIUM.pauseMediaOverlay();");
    }

    public void resumeMediaOverlay()
    {
        Logput.d("resumeMediaOverlay()");
        execJavaScript("BE_READIUM.resumeMediaOverlay();");
    }

    public void updateMediaOverlaySettings(MediaOverlaySettings settings) throws JSONException
    {
        String settingsJson = settings.jsonString();
        Logput.d("updateMediaOverlaySettings(" + settingsJson + ")");
        // The settings JSON is inserted raw, relying on JSON text also being a valid JS object
        // literal.
        execJavaScript("BE_READIUM.updateMediaOverlaySettings(" + settingsJson + ");");
    }

    public void getMediaOverlaySettings()
    {
        Logput.d("getMediaOverlaySettings()");
        String jsStr = "";
        jsStr += "var settings = window.BE_READIUM.getMediaOverlaySettings();";
        jsStr += mJSInterFaceName + ".getMediaOverlaySettings(JSON.stringify(settings));";
        execJavaScript(jsStr);
    }

    public void addTextMarker(int spineItemIndex, String startCfi, String endCfi, String color, float opacity)
    {
        // Builds an object literal with single-quoted keys; the strings are quoted and the numbers
        // concatenated, e.g. opacity 0.5f appears as 0.5.
        String jsStr = "{";
        jsStr += "'spineItemIndex':" + spineItemIndex + ", ";
        jsStr += "'startCfi':" + JSONObject.quote(startCfi) + ", ";
        jsStr += "'endCfi':" + JSONObject.quote(endCfi) + ", ";
        jsStr += "'color':" + JSONObject.quote(color) + ", ";
        jsStr += "'opacity':" + opacity;
        jsStr += "}";

        Logput.d("addTextMarker(" + jsStr + ")");
        execJavaScript("window.BE_READIUM.addTextMarker(" + jsStr + ");");
    }

    public void deleteTextMarker(String textId)
    {
        String jsStr = "{";
        // The id is quoted, so it is sent as a string.
        jsStr += "'id':" + JSONObject.quote(textId);
        jsStr += "}";
        Logput.d("deleteTextMarker(" + textId + ")");
        execJavaScript("window.BE_READIUM.deleteTextMarker(" + jsStr + ");");
    }

    public void getAllTextMarkers(int sort, boolean updatePage, boolean getText)
    {
        // All three options are inlined as literals, e.g. (0, false, true) gives {'sort':0,
        // 'updatePage':false, 'getText':true}.
        String jsStr = "{";
        jsStr += "'sort':" + sort + ", ";
        jsStr += "'updatePage':" + updatePage + ", ";
        jsStr += "'getText':" + getText;
        jsStr += "}";
        Logput.d("getAllTextMarkers(" + jsStr + ")");
        execJavaScript("var textMarkers = window.BE_READIUM.getAllTextMarkers(" + jsStr + ");" + mJSInterFaceName + ".getAllTextMarkers(JSON.stringify(textMarkers));");
    }

    public void setTextMarkers(ArrayList<HighlightItem> highlights) throws JSONException
    {
        JSONArray jsonArray = HighlightItem.jsonArray(highlights, false);
        Logput.d("setTextMarkers(" + jsonArray.toString() + ")");
        // Same double encoding as setBookmarks, so the highlight data reaches setTextMarkers
        // already parsed into objects.
        execJavaScript("window.BE_READIUM.setTextMarkers(JSON.parse(" + JSONObject.quote(jsonArray.toString()) + "));");
    }

    public void clearTextSelection()
    {
        Logput.d("clearTextSelection()");
        execJavaScript("window.BE_READIUM.clearTextSelection();");
    }
}
