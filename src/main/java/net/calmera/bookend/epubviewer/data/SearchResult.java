/*
 * Parses one batch of search hits from the reader page into SearchResultItem objects. It keeps the
 * completed flag so the caller can tell whether the search has finished.
 */
package net.calmera.bookend.epubviewer.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search results the reader page found since the last query ({enableDiff:true}):
 * {"keyword":s,"completed":bool,"items":[{"cfi":{idref,elementCfi},"page":n,"text":s}]}.
 */
public class SearchResult {
    private boolean completed;
    private ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();

    public static SearchResult createFromJSONObject(JSONObject jo) {
        SearchResult result = new SearchResult();
        // A missing completed key counts as finished.
        result.completed = jo.optBoolean("completed", true);
        JSONArray array = jo.optJSONArray("items");
        // A missing items array leaves the list empty, and entries that are not objects are
        // skipped instead of failing the whole batch.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.items.add(SearchResultItem.createFromJSONObject(item));
            }
        }
        return result;
    }

    public boolean isCompleted() {
        return completed;
    }

    public ArrayList<SearchResultItem> getItems() {
        return items;
    }
}
