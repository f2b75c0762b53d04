/*
 * Holds a reading position: the current page, the page count, and whether the view is on the first
 * or last page. It can be built from a JSON object with defaults for missing values.
 */
package net.calmera.bookend.epubviewer.data;

import org.json.JSONObject;

public class PageInfo {
    private double current = 0.0;
    private double max = 0.0;
    private boolean is_first_page = false;
    private boolean is_last_page = false;


    public PageInfo() {
    }

    public PageInfo(double current, double max, boolean is_first_page, boolean is_last_page) {
        this.current = current;
        this.max = max;
        this.is_first_page = is_first_page;
        this.is_last_page = is_last_page;
    }

    public static PageInfo fromJSONObject(JSONObject jo) {
        // A null object gives null, not a default PageInfo.
        if(jo == null) return null;

        PageInfo info = new PageInfo(0.0,0.0,false,false);
        // Missing or non-numeric values fall back to the defaults, so {"current":3} gives current
        // 3.0, max 0.0 and both flags false.
        info.current = jo.optDouble("current", 0.0);
        info.max = jo.optDouble("max", 0.0);
        info.is_first_page = jo.optBoolean("is_first_page", false);
        info.is_last_page = jo.optBoolean("is_last_page", false);

        return info;
    }

    @Override
    public String toString() {
        return "PageInfo{" +
                "current=" + current +
                ", max=" + max +
                ", is_first_page=" + is_first_page +
                ", is_last_page=" + is_last_page +
                '}';
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public boolean isFirstPage() {
        return is_first_page;
    }

    public void setIsFirstPage(boolean is_first_page) {
        this.is_first_page = is_first_page;
    }

    public boolean isLastPage() {
        return is_last_page;
    }

    public void setIsLastPage(boolean is_last_page) {
        this.is_last_page = is_last_page;
    }
}
