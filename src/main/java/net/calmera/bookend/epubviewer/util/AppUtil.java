/*
 * Reads and writes a book's JSON settings file. loadViewerSetting fills caller-supplied
 * ViewerSetting and AnnotationData objects in place. saveViewerSetting starts from the source
 * file's JSON, overlays this screen's settings and each non-null annotation list, and writes the
 * whole document. Entries for other screen sizes and unknown keys survive because the source JSON
 * is edited rather than replaced.
 */
package net.calmera.bookend.epubviewer.util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import net.calmera.bookend.epubviewer.data.AllDrawingData;
import net.calmera.bookend.epubviewer.data.AnnotationData;
import net.calmera.bookend.epubviewer.data.BookmarkItem;
import net.calmera.bookend.epubviewer.data.BookmarkItemArray;
import net.calmera.bookend.epubviewer.data.HighlightItem;
import net.calmera.bookend.epubviewer.data.Page;
import net.calmera.bookend.epubviewer.data.ScreenSize;
import net.calmera.bookend.epubviewer.data.Theme;
import net.calmera.bookend.epubviewer.data.ViewMode;
import net.calmera.bookend.epubviewer.data.ViewerSetting;
import net.calmera.bookend.epubviewer.data.ZoomStyle;
import net.calmera.bookend.sdk.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a book's viewer settings and annotations in its content-info.json (the settingPath, which
 * the SDK zips and syncs with the annotation server):
 * {"viewerSettings":{"&lt;ScreenSize key&gt;":{"lastPage":{idref,elementCfi},"fontSize","theme","viewMode",
 * "zoomStyle","zoom","defaultZoom"}},"bookmarks":[...],"textMarkers":[...],"drawingData":[[...]]}.
 */
public class AppUtil {

    public static void loadViewerSetting(ScreenSize screenSize, File settingFile, ViewerSetting viewerSetting,
            AnnotationData annotationData) throws IOException, JSONException, ParseException {
        // A missing file leaves both objects as they were, including their defaults and null
        // annotation fields.
        if (!settingFile.exists()) {
            return;
        }
        // The whole file is parsed before anything is assigned, so malformed JSON throws
        // JSONException with both objects unchanged.
        JSONObject root = new JSONObject(FileUtil.readFileData(settingFile, "UTF-8"));

        JSONObject settings = root.optJSONObject("viewerSettings");
        // Only this device's screen-size entry is read. Without one the settings keep their
        // current values, but the annotations below are still loaded.
        JSONObject vs = settings == null ? null : settings.optJSONObject(screenSize.getKey());
        if (vs != null) {
            JSONObject lastPage = vs.optJSONObject("lastPage");
            if (lastPage != null) {
                viewerSetting.setLastPage(Page.createFromJSONObject(lastPage));
            }
            // Numbers fall back to the current value when a key is absent. Theme, view mode and
            // zoom style fall back to Default, Auto and FitScreen instead of the current value.
            viewerSetting.setFontSize(vs.optInt("fontSize", viewerSetting.getFontSize()));
            viewerSetting.setTheme(Theme.getFromValue(vs.optString("theme")));
            viewerSetting.setViewMode(ViewMode.getFromValue(vs.optString("viewMode")));
            viewerSetting.setZoomStyle(ZoomStyle.getFromValue(vs.optString("zoomStyle")));
            viewerSetting.setZoom(vs.optDouble("zoom", viewerSetting.getZoom()));
            viewerSetting.setDefaultZoom(vs.optDouble("defaultZoom", viewerSetting.getDefaultZoom()));
        }

        ArrayList<BookmarkItem> bookmarks = new ArrayList<BookmarkItem>();
        JSONArray array = root.optJSONArray("bookmarks");
        // Each entry must be an object, or getJSONObject throws. Bookmarks are always replaced
        // with a non-null list, which is empty when the key is missing.
        for (int i = 0; array != null && i < array.length(); i++) {
            bookmarks.add(BookmarkItem.createFromJSON(array.getJSONObject(i)));
        }
        annotationData.setBookmarks(bookmarks);
        annotationData.setTextMarkers(HighlightItem.fromJSONArray(root.optJSONArray("textMarkers")));
        annotationData.setDrawingData(AllDrawingData.createFromJSONArray(root.optJSONArray("drawingData")));
    }

    /**
     * Writes the settings of this screen size (kept as they were when viewerSetting is null, i.e. the
     * reader never reported them) and the annotations into dstFile, keeping the other screens' settings
     * found in srcFile.
     */
    public static void saveViewerSetting(ScreenSize screenSize, ViewerSetting viewerSetting,
            AnnotationData annotationData, File srcFile, File dstFile) throws IOException, JSONException {
        // Everything else comes from srcFile and is read in full before the write, so srcFile and
        // dstFile may be the same file.
        JSONObject root = srcFile.exists() ? new JSONObject(FileUtil.readFileData(srcFile, "UTF-8")) : new JSONObject();

        if (viewerSetting != null) {
            JSONObject vs = new JSONObject();
            if (viewerSetting.getLastPage() != null) {
                vs.put("lastPage", viewerSetting.getLastPage().getJSONObject());
            }
            vs.put("fontSize", viewerSetting.getFontSize());
            vs.put("theme", viewerSetting.getTheme().getValue());
            vs.put("viewMode", viewerSetting.getViewMode().getValue());
            vs.put("zoomStyle", viewerSetting.getZoomStyle().getValue());
            vs.put("zoom", viewerSetting.getZoom());
            vs.put("defaultZoom", viewerSetting.getDefaultZoom());
            // viewerSettings is created on first save. put replaces only this screen's key, so
            // saving under 360x640 leaves an existing 800x1280 entry intact.
            JSONObject settings = root.optJSONObject("viewerSettings");
            if (settings == null) {
                settings = new JSONObject();
                root.put("viewerSettings", settings);
            }
            settings.put(screenSize.getKey(), vs);
        }
        // A null list keeps what the source file held for that key, while an empty bookmark list
        // overwrites it with [].
        if (annotationData.getBookmarks() != null) {
            root.put("bookmarks", BookmarkItemArray.getJSONFromBookmarks(annotationData.getBookmarks()));
        }
        if (annotationData.getTextMarkers() != null) {
            root.put("textMarkers", HighlightItem.jsonArray(annotationData.getTextMarkers(), false));
        }
        if (annotationData.getDrawingData() != null) {
            root.put("drawingData", annotationData.getDrawingData().getJSONArray());
        }

        // Parent folders are created before writing, and the bytes are UTF-8, the same encoding
        // the load reads with.
        FileUtil.mkdir_p(dstFile.getParentFile());
        FileUtil.write(dstFile, root.toString().getBytes("UTF-8"));
    }
}
