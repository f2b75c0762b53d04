/*
 * Wraps the highlight the reader page reports as tapped. Parsing is left to
 * HighlightItem.fromJSONObject, which is passed null when the highlightItem key is missing and may
 * throw ParseException.
 */
package net.calmera.bookend.epubviewer.data;

import java.text.ParseException;

import org.json.JSONObject;

/**
 * The text marker the user tapped: {"highlightItem":{...HighlightItem}}.
 */
public class TextMarkerSelectedEventData {
    public HighlightItem highlightItem;

    public static TextMarkerSelectedEventData fromJSONObject(JSONObject jo) throws ParseException {
        TextMarkerSelectedEventData data = new TextMarkerSelectedEventData();
        data.highlightItem = HighlightItem.fromJSONObject(jo.optJSONObject("highlightItem"));
        return data;
    }
}
