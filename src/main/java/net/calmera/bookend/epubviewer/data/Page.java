/*
 * Value object for a reading position, built from and turned back into the {idref, elementCfi}
 * JSON object. Bookmarks, search hits and the saved last page each carry one.
 */
package net.calmera.bookend.epubviewer.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A position in the book: spine item id and an element CFI inside it (the reader's "goto" object).
 */
public class Page {
    private String idref;
    private String elementCfi;

    public Page(String idref, String elementCfi) {
        this.idref = idref;
        this.elementCfi = elementCfi;
    }

    /**
     * Missing keys become empty strings, so a Page read from JSON holds no null fields.
     */
    public static Page createFromJSONObject(JSONObject jo) {
        return new Page(jo.optString("idref"), jo.optString("elementCfi"));
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("idref", idref);
        jo.put("elementCfi", elementCfi);
        return jo;
    }

    /**
     * String.valueOf turns a null field into "null", so two null idrefs compare equal without a
     * NullPointerException. A null argument gives false.
     */
    public boolean equalTo(Page page) {
        return page != null && String.valueOf(idref).equals(String.valueOf(page.idref))
                && String.valueOf(elementCfi).equals(String.valueOf(page.elementCfi));
    }

    public String getIdref() {
        return idref;
    }

    public String getElementCfi() {
        return elementCfi;
    }

    @Override
    public String toString() {
        return "Page{idref='" + idref + "', elementCfi='" + elementCfi + "'}";
    }
}
