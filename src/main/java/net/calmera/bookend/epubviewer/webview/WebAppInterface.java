/*
 * Receives callbacks from JavaScript running in a WebView through the @JavascriptInterface
 * methods. It turns their string payloads into the viewer's data types and forwards each one to
 * the single registered event handler. Before parsing, every JSON payload has all leading and
 * trailing double quotes stripped. Events that arrive while no handler is set are dropped. Most
 * callbacks catch any Exception and print its stack trace, so bad input ends that one event only.
 * The WebView calls these methods on its own background thread, not on the UI thread.
 */
package net.calmera.bookend.epubviewer.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.epubviewer.data.AllDrawingData;
import net.calmera.bookend.epubviewer.data.BookmarkItem;
import net.calmera.bookend.epubviewer.data.DrawingSetting;
import net.calmera.bookend.epubviewer.data.HighlightItem;
import net.calmera.bookend.epubviewer.data.MediaOverlaySettings;
import net.calmera.bookend.epubviewer.data.PackageInfo;
import net.calmera.bookend.epubviewer.data.Page;
import net.calmera.bookend.epubviewer.data.PageInfo;
import net.calmera.bookend.epubviewer.data.SearchResult;
import net.calmera.bookend.epubviewer.data.TextMarkerSelectedEventData;
import net.calmera.bookend.epubviewer.data.TextSelectedEventData;
import net.calmera.bookend.epubviewer.data.Theme;
import net.calmera.bookend.epubviewer.data.TocItem;
import net.calmera.bookend.epubviewer.data.ViewMode;
import net.calmera.bookend.epubviewer.data.ViewerSetting;
import net.calmera.bookend.epubviewer.data.ZoomStyle;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.epubviewer.util.Utility;
import net.calmera.bookendlib.Logput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface
{
    private Context mContext;
    /**
     * May be null. Every forwarding call checks it first.
     */
    private WebAppInterfaceEventHandler eventHandler;

	/**
	 * The constructor is package-private, so only classes in this package can create the bridge.
	 */
	WebAppInterface(Context context)
	{
        mContext = context;
    }

    public void setEventHandler(WebAppInterfaceEventHandler eventHandler)
    {
        this.eventHandler = eventHandler;
    }

	@JavascriptInterface
	public void showToast(String toast)
	{
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void readerInitialized()
    {
        Logput.d("readerInitialized()");
        if(eventHandler != null) eventHandler.readerInitialized();
    }

    @JavascriptInterface
    public void readerViewCreated(String jsonStr)
    {
        Logput.d("readerViewCreated() = " + jsonStr);
        // The payload is only logged; the handler receives no data.
        if(eventHandler != null) eventHandler.readerViewCreated();
    }

    @JavascriptInterface
    public void settingsApplied()
    {
        Logput.d("settingsApplied()");
        if(eventHandler != null) eventHandler.settingsApplied();
    }

    @JavascriptInterface
    public void paginationChanged(String jsonStr)
    {
        Logput.d("paginationChanged() = " + jsonStr);
        try {
            // The quotes are stripped before parsing, so a payload wrapped as "{...}" still parses
            // as an object.
            JSONObject object = getJSONObject(jsonStr);
            PageInfo pageInfo = PageInfo.fromJSONObject(object.optJSONObject("pageInfo"));

            // イベント発行
            if(eventHandler != null) eventHandler.paginationChanged(pageInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void updatePageInfoStarted(String jsonStr)
    {
        Logput.d("updatePageInfoStarted() = " + jsonStr);
        try {
            JSONObject object = getJSONObject(jsonStr);
            // A missing key gives 0.
            int maxProgress = object.optInt("maxProgress", 0);

            // イベント発行
            if(eventHandler != null) eventHandler.updatePageInfoStarted(maxProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void updatePageInfoProgress(String jsonStr)
    {
        Logput.d("updatePageInfoProgress() = " + jsonStr);
        try {
            JSONObject object = getJSONObject(jsonStr);
            int currentProgress = object.optInt("currentProgress", 0);
            int maxProgress = object.optInt("maxProgress", 0);

            // イベント発行
            if(eventHandler != null) eventHandler.updatePageInfoProgress(currentProgress, maxProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void updatePageInfoCompleted(String jsonStr)
    {
        Logput.d("updatePageInfoCompleted() = " + jsonStr);
        try {
            JSONObject object = getJSONObject(jsonStr);
            PageInfo pageInfo = PageInfo.fromJSONObject(object.optJSONObject("pageInfo"));

            // イベント発行
            if(eventHandler != null) eventHandler.updatePageInfoCompleted(pageInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getTocObject(String jsonStr) {
        Logput.d("getTocObject() = " + jsonStr);
        try {
            JSONArray jsontocobj = getJSONArray(jsonStr);
            ArrayList<TocItem> tocobj = new ArrayList<TocItem>();
            // The nested TOC is flattened into one list, starting at nesting depth 0.
            createTOCArray(jsontocobj, tocobj, 0);

            // イベント発行
            if(eventHandler != null) eventHandler.getTocObject(tocobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void linkClicked(String jsonStr) {
        Logput.d("linkClicked() = " + jsonStr);
        try {
            JSONObject object = getJSONObject(jsonStr);
            // A missing href becomes an empty string, and a missing type becomes -1.
            String href = object.optString("href", "");
            int type = object.optInt("type", -1);

            // currentPage stays null when the payload has no currentCfi object.
            Page currentPage = null;
            JSONObject currentPageObject = object.optJSONObject("currentCfi");
            if (currentPageObject != null) {
                currentPage = Page.createFromJSONObject(currentPageObject);
            }

            // イベント発行
            if (eventHandler != null) eventHandler.linkClicked(href, type, currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void drawingStarted() {
        Logput.d("drawingStarted()");
        try {
            if (eventHandler != null) eventHandler.drawingStarted();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void drawingFinished() {
        Logput.d("drawingFinished()");
        try {
            if (eventHandler != null) eventHandler.drawingFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getRenditionLayoutResult(String jsonStr) {
        Logput.d("getRenditionLayoutResult() = " + jsonStr);
        // The raw string is forwarded unparsed.
        if (eventHandler != null) eventHandler.getRenditionLayoutResult(jsonStr);
    }

    @JavascriptInterface
    public void getPageDirectionResult(String jsonStr) {
        Logput.d("getPageDirectionResult() = " + jsonStr);
        if (eventHandler != null) eventHandler.getPageDirectionResult(jsonStr);
    }

	@JavascriptInterface
	public void getCurrentPageResult(String jsonStr) {
		Logput.d("getCurrentPageResult() = " + jsonStr);
		try {
			JSONObject object = getJSONObject(jsonStr);
			// Uses the same Page conversion as the viewer settings' currentPage.
			Page currentPage = getPageFromJSONObject(object);
			// イベント発行
			if(eventHandler != null) eventHandler.getCurrentPageResult(currentPage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getPackageInfoResult(String jsonStr) {
		Logput.d("getPackageInfoResult() = " + jsonStr);
		try {
			JSONObject object = getJSONObject(jsonStr);

			PackageInfo packageInfo = new PackageInfo();
			packageInfo.setTitle(object.optString("title", ""));
			packageInfo.setAuthor(object.optString("author", ""));
			packageInfo.setPublisher(object.optString("publisher", ""));
			packageInfo.setPubdate(object.optString("pubdate", ""));
			packageInfo.setRight(object.optString("rights", ""));
			// Keys absent from the payload become empty strings, or 0 for the height.
			packageInfo.setMaxHeightMM(object.optInt("be_max_height_mm", 0));

			// イベント発行
			if(eventHandler != null) eventHandler.getPackageInfoResult(packageInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @JavascriptInterface
    public void getVerticalWritingResult(String jsonStr) {
        Logput.d("getVerticalWritingResult() = " + jsonStr);
        try {
            // イベント発行
            if(eventHandler != null) eventHandler.getVerticalWritingResult(booleanValueFromString(jsonStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getViewerSettingsResult(String jsonStr) {
        Logput.d("getViewerSettingsResult() = " + jsonStr);
        try {
            JSONObject object = getJSONObject(jsonStr);
            ViewerSetting viewerSetting = new ViewerSetting();

            // Only positive values are applied. A missing or zero font size leaves the
            // ViewerSetting default untouched.
            int fontSize = object.optInt("font-size", 0);
            if(fontSize > 0) viewerSetting.setFontSize(fontSize);

            // optString returns an empty string, not null, for a missing key, so
            // Theme.getFromValue receives "" in that case. The same holds for view-mode and
            // zoom-style.
            String themeString = object.optString("theme");
            if(themeString != null)
                viewerSetting.setTheme(Theme.getFromValue(themeString));

            // A null result from the conversion leaves the last page unset.
            Page lastPage = getPageFromJSONObject(object.optJSONObject("currentPage"));
            if(lastPage != null)
                viewerSetting.setLastPage(lastPage);

            String viewModeString = object.optString("view-mode");
            if(viewModeString != null)
                viewerSetting.setViewMode(ViewMode.getFromValue(viewModeString));

            String zoomStyleString = object.optString("zoom-style");
            if(zoomStyleString != null)
                viewerSetting.setZoomStyle(ZoomStyle.getFromValue(zoomStyleString));

            // As with the font size, a zoom of 0 or a missing zoom is ignored. For example, a
            // payload with zoom 1.5 and no zoom-default sets only the zoom.
            double defaultZoom = object.optDouble("zoom-default", 0);
            if(defaultZoom > 0) viewerSetting.setDefaultZoom(defaultZoom);

            double zoom = object.optDouble("zoom", 0);
            if(zoom > 0) viewerSetting.setZoom(zoom);

            if(eventHandler != null) eventHandler.getViewerSettingsResult(viewerSetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void createThumbnailResult(int index, String jsonStr) {
        // Only the index is logged, not the payload.
        Logput.d("createThumbnailResult() = " + index);
        try {
            JSONObject object = getJSONObject(jsonStr);
			String dataUrl = object.optString("dataUrl");
            // A missing width or height gives 0.
            int width = object.optInt("width");
            int height = object.optInt("height");
            if(dataUrl != null) {
                byte[] bytes = Utility.decodeDataUrl(dataUrl);
                if (eventHandler != null) eventHandler.createThumbnailResult(index, bytes, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@JavascriptInterface
	public void getSearchResult(String jsonStr)
	{
		Logput.d("getSearchResult() = " + jsonStr);
		try {
			JSONObject object = getJSONObject(jsonStr);
			SearchResult result = SearchResult.createFromJSONObject(object);
			// イベント発行
			if(this.eventHandler != null) this.eventHandler.getSearchResult(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getBookmarkOfCurrentPage(String jsonArrayStr) {
		Logput.d("getBookmarkOfCurrentPage() = " + jsonArrayStr);
		try {
			JSONArray bookmarks = getJSONArray(jsonArrayStr);
            // The array elements are cast to JSONObject. If any element is not an object, the
            // whole event is dropped in the catch below.
            ArrayList<BookmarkItem> items = getBookmarkItemsFromJSONArray(bookmarks);
            if(eventHandler != null) eventHandler.getBookmarkOfCurrentPage(items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getAllBookmarks(String jsonArrayStr) {
		Logput.d("getAllBookmarks() = " + jsonArrayStr);
		try {
			JSONArray bookmarks = getJSONArray(jsonArrayStr);
			ArrayList<BookmarkItem> items = getBookmarkItemsFromJSONArray(bookmarks);
			if(eventHandler != null) eventHandler.getAllBookmarks(items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getDrawingSetting(String jsonStr) {
		Logput.d("getDrawingSetting() = " + jsonStr);
		try {
			JSONObject object = getJSONObject(jsonStr);
			// Parsing is delegated entirely to DrawingSetting.
			DrawingSetting drawingSetting = DrawingSetting.createFromJSON(object);
			if(eventHandler != null) eventHandler.getDrawingSetting(drawingSetting);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getAllDrawingData(String jsonArrayStr) {
		Logput.d("getAllDrawingData() = " + jsonArrayStr);
		try {
			JSONArray jsonArray = getJSONArray(jsonArrayStr);
			AllDrawingData allDrawingData = AllDrawingData.createFromJSONArray(jsonArray);
			if(eventHandler != null) eventHandler.getAllDrawingData(allDrawingData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getAnalyticsLog(String jsonStr) {
		Logput.d("getAnalyticsLog() = " + jsonStr);
		try {
			// The analytics payload is forwarded as the raw string.
			if(eventHandler != null) eventHandler.getAnalyticsLog(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getCalculatedPageInfo(String jsonStr)
	{
		Logput.d("getCalculatedPageInfo() = " + jsonStr);
		try {
			if(eventHandler != null) eventHandler.getCalculatedPageInfo(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @JavascriptInterface
    public void getEpubReaderFrameWidth(String jsonStr)
    {
        Logput.d("getEpubReaderFrameWidth() = " + jsonStr);
        try {
            // The string is parsed directly as a decimal int, with no quote stripping. For
            // example, "320" gives 320, while "\"320\"" throws NumberFormatException, which is
            // caught, and the handler is not called.
            if(eventHandler != null) eventHandler.getEpubReaderFrameWidth(Integer.parseInt(jsonStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@JavascriptInterface
	public void mediaOverlayAvailable(String jsonStr)
	{
        Logput.d("mediaOverlayAvailable(" + jsonStr + ")");
        try {
            // The payload is only logged.
            if(eventHandler != null) eventHandler.mediaOverlayAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @JavascriptInterface
    public void mediaOverlayFollowTextChanged(String jsonStr)
    {
        Logput.d("mediaOverlayFollowTextChanged(" + jsonStr + ")");
        try {
            JSONObject jsonObject = getJSONObject(jsonStr);
            // optBoolean gives false when "enable" is absent, and it also accepts the string
            // "true".
            boolean enable = jsonObject.optBoolean("enable");
            if(eventHandler != null) eventHandler.mediaOverlayFollowTextChanged(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@JavascriptInterface
	public void mediaOverlayAudioPlayed(String jsonStr)
	{
		Logput.d("mediaOverlayAudioPlayed(" + jsonStr + ")");
		try {
			if(eventHandler != null) eventHandler.mediaOverlayAudioPlayed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void mediaOverlayAudioPaused(String jsonStr)
	{
		Logput.d("mediaOverlayAudioPaused(" + jsonStr + ")");
		try {
			if(eventHandler != null) eventHandler.mediaOverlayAudioPaused();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @JavascriptInterface
    public void getMediaOverlaySettings(String jsonStr)
    {
        Logput.d("getMediaOverlaySettings(" + jsonStr + ")");
        try {
            JSONObject jsonObject = getJSONObject(jsonStr);
            MediaOverlaySettings mediaOverlaySettings = MediaOverlaySettings.fromJSONObject(jsonObject);
            if(eventHandler != null) eventHandler.getMediaOverlaySettings(mediaOverlaySettings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void textSelected(String jsonStr)
    {
        Logput.d("textSelected(" + jsonStr + ")");
        try {
            JSONObject jsonObject = getJSONObject(jsonStr);
            TextSelectedEventData data = TextSelectedEventData.fromJSONObject(jsonObject);
            if(eventHandler != null) eventHandler.textSelected(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void textMarkerSelected(String jsonStr)
    {
        Logput.d("textMarkerSelected(" + jsonStr + ")");
        try {
            JSONObject jsonObject = getJSONObject(jsonStr);
            TextMarkerSelectedEventData data = TextMarkerSelectedEventData.fromJSONObject(jsonObject);
            if(eventHandler != null) eventHandler.textMarkerSelected(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getAllTextMarkers(String jsonStr)
    {
        Logput.d("getAllTextMarkers(" + jsonStr + ")");
        try {
            JSONArray jsonArray = getJSONArray(jsonStr);
            // Conversion of the marker array is left to HighlightItem.fromJSONArray.
            ArrayList<HighlightItem> items = HighlightItem.fromJSONArray(jsonArray);
            if(eventHandler != null) eventHandler.getAllTextMarkers(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------
    // utility
    // -------------------------------------------------------------------

	private ArrayList<BookmarkItem> getBookmarkItemsFromJSONArray(JSONArray bookmarks)
            throws JSONException, ParseException {
        // The list keeps the order of the input array; an empty array yields an empty list.
        ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();
        for (int i = 0; i < bookmarks.length(); i++) {
        	JSONObject bookmark = (JSONObject)bookmarks.get(i);
        	BookmarkItem bookmarkItem = BookmarkItem.createFromJSON(bookmark);
			items.add(bookmarkItem);
        }
        return items;
    }

    private Page getPageFromJSONObject(JSONObject object) throws JSONException
    {
        // A null object yields null, for example when currentPage is absent from the viewer
        // settings.
        if(object == null) return null;

        // optString returns "" for a missing key, so a Page can be built with empty idref or
        // elementCfi.
        String idref = object.optString("idref");
        String elementCfi = object.optString("elementCfi");

        if(idref == null || elementCfi == null) return null;

        return new Page(idref, elementCfi);
    }

    /**
     * Walks the TOC depth-first and appends items to tocobj in reading order, with section set to
     * the nesting depth. Each "child" array is inserted right after its parent at depth + 1. For
     * example, [{text:A, child:[{text:B}]}, {text:C}] yields A(0), B(1), C(0). An entry whose
     * title is empty or "null" (in any case) is skipped, but its children are still kept.
     */
    private void createTOCArray(JSONArray jsonTocArray, ArrayList<TocItem> tocobj, int section) throws JSONException {

        List<TocItem> tocList = new ArrayList<TocItem>();

        for(int i = 0; i < jsonTocArray.length(); i++) {
            String title = "";
            String src = "";
            // -1 stays as the page when the entry lacks a page number.
            double page = -1; //無効な値を設定
            // A non-object element gives null and is skipped together with any children.
            JSONObject tocEntry = jsonTocArray.optJSONObject(i);
            if (tocEntry != null) {
                title  = tocEntry.optString("text");
                src  = tocEntry.optString("url");
                page = tocEntry.optDouble("page", -1);
                if (StringUtil.isNotEmpty(title) && title.compareToIgnoreCase("null") != 0) {
                    // An empty or "null" URL is normalised to an empty string, so a TocItem can
                    // have a title but no link.
                    if (StringUtil.isEmpty(src) || src.compareToIgnoreCase("null") == 0) {
                        src = "";
                    }
                    TocItem target = new TocItem(title, src, page, section);
                    tocList.add(target);
                }

                if(tocEntry.has ("child")) {
                    ArrayList<TocItem> childList = new ArrayList<TocItem>();
                    // getJSONArray throws if "child" is not an array, which aborts the whole TOC
                    // event in getTocObject.
                    createTOCArray(tocEntry.getJSONArray("child"), childList, section + 1);
                    for (TocItem child : childList) {
                        tocList.add(child);
                    }
                }
        }
    }

		// Items are collected locally and then appended, so tocobj only grows and existing entries
		// are kept.
		for(int i = 0; i < tocList.size(); i++) {
			tocobj.add(tocList.get(i));
		}
	}


    private JSONObject getJSONObject(String jsonStr) throws JSONException
    {
        return new JSONObject(processJSONString(jsonStr));
    }

    private JSONArray getJSONArray(String jsonStr) throws JSONException
    {
        return new JSONArray(processJSONString(jsonStr));
    }

    private String processJSONString(String jsonStr)
    {
        // Every payload parsed as JSON passes through here.
        return removeDoubleQuoate(jsonStr);
    }

    /**
     * Removes every leading and every trailing '"', leaving inner quotes alone. For example,
     * "\"[1,2]\"" becomes [1,2]. An empty string throws StringIndexOutOfBoundsException at
     * charAt(0). A string made only of quotes is stripped to empty by the first loop and then
     * throws in the second loop. A null string throws NullPointerException. The catch blocks in
     * the callbacks absorb all of these.
     */
    private String removeDoubleQuoate(String string)
    {
        while(string.charAt(0) == '"')
        {
            string = string.substring(1);
        }
        while(string.charAt(string.length()-1) == '"')
        {
            string = string.substring(0, string.length()-1);
        }
        return string;
    }

    private boolean booleanValueFromString(String booleanString)
    {
        // Only "true", in any letter case, gives true. "1", "yes" or a quoted "\"true\"" all give
        // false, and a null argument throws.
        if(booleanString.equalsIgnoreCase("true"))
        {
            return true;
        }
        return false;
    }
}
