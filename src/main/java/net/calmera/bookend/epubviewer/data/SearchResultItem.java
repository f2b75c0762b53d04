/*
 * Parses one search hit into a position, a page number and the text around it.
 */
package net.calmera.bookend.epubviewer.data;

import org.json.JSONObject;

/**
 * One search hit: where it is and the text around it.
 */
public class SearchResultItem {
    private Page cfi;
    private double page;
    private String text;

    public static SearchResultItem createFromJSONObject(JSONObject jo) {
        SearchResultItem item = new SearchResultItem();
        JSONObject cfi = jo.optJSONObject("cfi");
        // A hit without a cfi object gets Page("", "") instead of null, so getCfi never returns
        // null. A missing page becomes 0.0.
        item.cfi = cfi != null ? Page.createFromJSONObject(cfi) : new Page("", "");
        item.page = jo.optDouble("page", 0.0);
        item.text = jo.optString("text");
        return item;
    }

    public Page getCfi() {
        return cfi;
    }

    public double getPage() {
        return page;
    }

    public String getText() {
        return text;
    }
}
