/*
 * Converts a bookmark between the reader page's JSON object and Java fields. createFromJSON and
 * getJSONObject use the same six keys, so a bookmark read from the settings file can be written
 * back in the same shape.
 */
package net.calmera.bookend.epubviewer.data;

import java.text.ParseException;
import java.util.Calendar;

import net.calmera.bookend.sdk.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark as the reader page keeps it:
 * {"id","idref","elementCfi","title","created":"yyyy-MM-dd HH:mm:ss" (UTC),"page"}.
 */
public class BookmarkItem {
    private String id;
    private String idref;
    private String elementCfi;
    private String title;
    private Calendar created;
    private double page;

    /**
     * Missing string keys become empty strings, and a missing or non-numeric page becomes 0.0.
     * Only a non-empty created string is parsed, so an absent date leaves created null.
     */
    public static BookmarkItem createFromJSON(JSONObject jo) throws JSONException, ParseException {
        BookmarkItem item = new BookmarkItem();
        item.id = jo.optString("id");
        item.idref = jo.optString("idref");
        item.elementCfi = jo.optString("elementCfi");
        item.title = jo.optString("title");
        String created = jo.optString("created");
        if (!created.isEmpty()) {
            item.created = DateUtil.stringToCalendar(created);
        }
        item.page = jo.optDouble("page", 0.0);
        return item;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("idref", idref);
        jo.put("elementCfi", elementCfi);
        jo.put("title", title);
        // A null date is left out rather than written, matching createFromJSON, which leaves
        // created null when the key is absent.
        if (created != null) {
            jo.put("created", DateUtil.calendarToString(created));
        }
        jo.put("page", page);
        return jo;
    }

    /**
     * Builds a new Page from idref and elementCfi on each call.
     */
    public Page getCfi() {
        return new Page(idref, elementCfi);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Calendar getCreated() {
        return created;
    }

    public double getPage() {
        return page;
    }
}
