package net.calmera.bookend.epubviewer.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One freehand stroke. The reader page owns its shape (colour, weight, points); the app only keeps
 * it and hands it back, so the object is carried as it came.
 */
public class DrawingDataItem {
    private JSONObject data;

    public static DrawingDataItem createFromJSON(JSONObject jo) throws JSONException {
        DrawingDataItem item = new DrawingDataItem();
        item.data = new JSONObject(jo.toString());
        return item;
    }

    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject(data.toString());
    }

    @Override
    public String toString() {
        return "DrawingDataItem" + data;
    }
}
