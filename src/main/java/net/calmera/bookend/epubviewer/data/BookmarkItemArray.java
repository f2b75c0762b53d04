package net.calmera.bookend.epubviewer.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Converts bookmark lists to the JSON array the reader page takes.
 */
public class BookmarkItemArray {
    public static JSONArray getJSONFromBookmarks(ArrayList<BookmarkItem> bookmarks) throws JSONException {
        JSONArray array = new JSONArray();
        if (bookmarks != null) {
            for (BookmarkItem item : bookmarks) {
                array.put(item.getJSONObject());
            }
        }
        return array;
    }
}
