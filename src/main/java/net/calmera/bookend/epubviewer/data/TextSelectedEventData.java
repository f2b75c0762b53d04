/*
 * Parses a text-selection event into a spine index and start and end CFIs, and compares two
 * selections.
 */
package net.calmera.bookend.epubviewer.data;

import org.json.JSONObject;

/**
 * The text the user selected in the page: {"spineItem":{"index":n},"startCfi":s,"endCfi":s}.
 */
public class TextSelectedEventData {
    public static class SpineItem {
        public int index;
    }

    public SpineItem spineItem;
    public String startCfi;
    public String endCfi;

    public static TextSelectedEventData fromJSONObject(JSONObject jo) {
        TextSelectedEventData data = new TextSelectedEventData();
        JSONObject spine = jo.optJSONObject("spineItem");
        // spineItem stays null when the key is absent. An object without index gives 0.
        if (spine != null) {
            data.spineItem = new SpineItem();
            data.spineItem.index = spine.optInt("index");
        }
        data.startCfi = jo.optString("startCfi");
        data.endCfi = jo.optString("endCfi");
        return data;
    }

    /**
     * Two selections match when both CFIs are equal and their spine items are both null or share
     * an index. After fromJSONObject the CFIs are non-null, because optString yields empty
     * strings.
     */
    public boolean isEqualTo(TextSelectedEventData other) {
        return other != null && startCfi.equals(other.startCfi) && endCfi.equals(other.endCfi)
                && (spineItem == null ? other.spineItem == null
                        : other.spineItem != null && spineItem.index == other.spineItem.index);
    }
}
