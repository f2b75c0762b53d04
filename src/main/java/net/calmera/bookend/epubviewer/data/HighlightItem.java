/*
 * Holds one text highlight: its place as a start and end CFI pair, the chapter reference, color,
 * opacity, creation time and page. It converts highlights to and from org.json objects and arrays.
 * When wsCoordValid is true, the JSON output leaves out text and page.
 */
package net.calmera.bookend.epubviewer.data;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.sdk.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ハイライト
 */
public class HighlightItem {
	public String id;
	public String idref;
	public String text;
	public String startCfi;
	public String endCfi;
	public String color;
	/**
	 * Boxed so that null can mean no opacity was given.
	 */
	public Double opacity;
	public Calendar created;
	/**
	 * Primitive, so it is 0.0 unless set.
	 */
	public double page;

	/**
	 * 文字列化(デバッグ用)
	 */
	@Override
	public String toString() {
		return "HighlightItem{" +
				"id='" + id + '\'' +
				", idref='" + idref + '\'' +
				", text='" + text + '\'' +
				", startCfi='" + startCfi + '\'' +
				", endCfi='" + endCfi + '\'' +
				", color='" + color + '\'' +
				", opacity=" + opacity +
				", created=" + created +
				", page=" + page +
				'}';
	}

	/**
	 * JSONObjectからインスタンスを作成
	 */
	public static HighlightItem fromJSONObject(JSONObject jo) throws ParseException {

		// Missing string keys become "", a missing opacity stays null (and is left out again by
		// jsonObject), and a missing page becomes 0.0.
		if(jo == null) return null;

		HighlightItem item = new HighlightItem();
		item.id = jo.optString("id");
		item.idref = jo.optString("idref");
		item.text = jo.optString("text");
		item.startCfi = jo.optString("startCfi");
		item.endCfi = jo.optString("endCfi");
		item.color = jo.optString("color");
		// isNull is true both for a missing key and for a JSON null.
		item.opacity = jo.isNull("opacity") ? null : jo.optDouble("opacity");
		item.created = DateUtil.stringToCalendar( jo.optString("created"));
		item.page = jo.optDouble("page", 0.0);

		return item;
	}

	/**
	 * JSONObjectに変換
	 */
	public JSONObject jsonObject(boolean wsCoordValid) throws JSONException {

		JSONObject jo = new JSONObject();

		jo.put("id", id);
		jo.put("idref", idref);
		// With wsCoordValid true, text and page are not written, so reading that JSON back gives
		// text "" and page 0.0.
		if( !wsCoordValid)  jo.put("text", text);
		jo.put("startCfi", startCfi);
		jo.put("endCfi", endCfi);
		jo.put("color", color);
		jo.put("opacity", opacity);
		jo.put("created", DateUtil.calendarToString(created));
		if( !wsCoordValid)  jo.put("page", page);

		return jo;
	}

	/**
	 * JSONArrayからインスタンス(配列)を作成
	 */
	public static ArrayList<HighlightItem> fromJSONArray(JSONArray jsonArray)
			throws JSONException, ParseException {

		ArrayList<HighlightItem> itemList = new ArrayList<HighlightItem>();

		if(jsonArray != null) {
			for(int i=0; i<jsonArray.length(); i++) {
				// Every element must be a JSON object; any other element throws
				// ClassCastException, which fails the whole array.
				itemList.add(HighlightItem.fromJSONObject((JSONObject) jsonArray.get(i)));
			}
		}

		return itemList;
	}

	/**
	 * JSONArrayに変換
	 * ※HighlightItemの配列から変換
	 */
	public static JSONArray jsonArray(ArrayList<HighlightItem> itemList, boolean wsCoordValid) throws JSONException {

		JSONArray jsonArray = new JSONArray();

		// A null list gives an empty array.
		if(itemList != null) {
			for(int i=0; i<itemList.size(); i++) {
				jsonArray.put(itemList.get(i).jsonObject(wsCoordValid));
			}
		}

		return jsonArray;
	}

	/**
	 * マーカー色の色選択用リソースID
	 */
	public int getColorResourceId() {

		// Yellow is the default for unmatched names. Matching is case-sensitive, so "Red" or
		// "pink" both give yellow. color must not be null, because switching on a null String
		// throws NullPointerException.
		int resId = R.color.text_marker_yellow;

		switch(color) {
			case "red":
				resId = R.color.text_marker_red;
				break;
			case "orange":
				resId = R.color.text_marker_orange;
				break;
			case "yellow":
				resId = R.color.text_marker_yellow;
				break;
			case "green":
				resId = R.color.text_marker_green;
				break;
			case "blue":
				resId = R.color.text_marker_blue;
				break;
			case "purple":
				resId = R.color.text_marker_purple;
				break;

		}
		return resId;
	}
}
