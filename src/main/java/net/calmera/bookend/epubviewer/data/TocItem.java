/*
 * Immutable table-of-contents entry set once in the constructor. Text, url, page number and depth
 * are stored as given, without checks.
 */
package net.calmera.bookend.epubviewer.data;

/**
 * One table-of-contents entry; section is its nesting depth (0 = top level).
 */
public class TocItem {
    private String text;
    private String url;
    private double page;
    private int section;

    public TocItem(String text, String url, double page, int section) {
        this.text = text;
        this.url = url;
        this.page = page;
        this.section = section;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public double getPage() {
        return page;
    }

    public int getSection() {
        return section;
    }
}
