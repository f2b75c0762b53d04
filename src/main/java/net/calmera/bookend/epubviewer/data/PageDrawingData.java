/*
 * Holds the drawing items for one page and converts them to and from a JSON array of objects, in
 * list order.
 */
package net.calmera.bookend.epubviewer.data;

import java.text.ParseException;
import java.util.ArrayList;

import net.calmera.bookendlib.Logput;

import org.json.JSONArray;
import org.json.JSONException;

public class PageDrawingData {
    private ArrayList<DrawingDataItem> itemList = new ArrayList<DrawingDataItem>();

    public JSONArray getJSONArray() throws JSONException {

        JSONArray jsonArray = new JSONArray();

        for(int i=0; i<itemList.size(); i++) {
            jsonArray.put(itemList.get(i).getJSONObject());
        }

        return jsonArray;
    }

    public static PageDrawingData createFromJSONArray(JSONArray jsonArray)
            throws JSONException, ParseException {

        PageDrawingData drawingData = new PageDrawingData();

        // A null array gives a page with no items.
        if(jsonArray != null) {
            for(int i=0; i<jsonArray.length(); i++) {
                try {
                    // An entry that is not an object, or that fails to parse, is logged and
                    // dropped. Three entries with one bad entry yield two items, unlike the page
                    // padding in AllDrawingData.
                    drawingData.getItemList().add(DrawingDataItem.createFromJSON(jsonArray.getJSONObject(i)));
                } catch (Throwable e) {
                    Logput.e("ignored exception", e);
                }
            }
        }

        return drawingData;
    }

    @Override
    public String toString() {
        return "PageDrawingData{" +
                "itemList=" + itemList +
                '}';
    }

    public ArrayList<DrawingDataItem> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<DrawingDataItem> itemList) {
        this.itemList = itemList;
    }
}
