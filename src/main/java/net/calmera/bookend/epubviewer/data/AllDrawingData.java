/*
 * Holds drawing data for a sequence of pages as a list of PageDrawingData, one per page, and
 * converts it to and from a JSON array whose elements are per-page arrays. Reading keeps one entry
 * per input element, even when that element cannot be read.
 */
package net.calmera.bookend.epubviewer.data;

import java.text.ParseException;
import java.util.ArrayList;

import net.calmera.bookendlib.Logput;

import org.json.JSONArray;
import org.json.JSONException;

public class AllDrawingData {
    private ArrayList<PageDrawingData> itemList = new ArrayList<PageDrawingData>();

    public JSONArray getJSONArray() throws JSONException {

        JSONArray jsonArray = new JSONArray();

        for(int i=0; i<itemList.size(); i++) {
            // Each page becomes one nested array, in list order.
            jsonArray.put(itemList.get(i).getJSONArray());
        }

        return jsonArray;
    }

    public static AllDrawingData createFromJSONArray(JSONArray jsonArray)
            throws JSONException, ParseException {

        AllDrawingData allDrawingData = new AllDrawingData();

        // A null array gives an object with no pages.
        if(jsonArray != null) {
            for(int i=0; i<jsonArray.length(); i++) {
                try {
                    // A non-array element makes optJSONArray return null, which gives an empty
                    // page. Any exception also adds an empty page, so page positions stay aligned:
                    // [[...], 5, [...]] yields three pages with the second one empty.
                    allDrawingData.getItemList().add(PageDrawingData.createFromJSONArray(jsonArray.optJSONArray(i)));
                } catch (Throwable e) {
                    // 読み込めないページは空の描画データで補う
                    Logput.e("ignored exception", e);
                    allDrawingData.getItemList().add(new PageDrawingData());
                }
            }
        }

        return allDrawingData;
    }

    @Override
    public String toString() {
        return "AllDrawingData{" +
                "itemList=" + itemList +
                '}';
    }

    /**
     * Returns the live list, which createFromJSONArray appends to directly.
     */
    public ArrayList<PageDrawingData> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<PageDrawingData> itemList) {
        this.itemList = itemList;
    }
}
