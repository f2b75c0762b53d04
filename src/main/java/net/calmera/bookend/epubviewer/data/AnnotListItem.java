/*
 * Wraps either a highlight or a bookmark as one entry of an annotation list. It reads the title,
 * creation time and page from whichever is set, and the highlight takes precedence when setters
 * leave both set.
 */
package net.calmera.bookend.epubviewer.data;

import java.util.Calendar;

public class AnnotListItem {
    private HighlightItem highlightItem;
    private BookmarkItem bookmarkItem;

    public AnnotListItem(HighlightItem highlightItem) {
        this.highlightItem = highlightItem;
    }

    public AnnotListItem(BookmarkItem bookmarkItem) {
        this.bookmarkItem = bookmarkItem;
    }

    public HighlightItem getHighlightItem() {
        return highlightItem;
    }

    public void setHighlightItem(HighlightItem highlightItem) {
        this.highlightItem = highlightItem;
    }

    public BookmarkItem getBookmarkItem() {
        return bookmarkItem;
    }

    public void setBookmarkItem(BookmarkItem bookmarkItem) {
        this.bookmarkItem = bookmarkItem;
    }

    public String getTitle() {
        if(highlightItem != null) {
            return highlightItem.text;
        }
        if(bookmarkItem != null) {
            return bookmarkItem.getTitle();
        }
        // With neither item set, the title is "", and getCreated and getPage return null.
        return "";
    }

    /**
     * Only bookmarks can be renamed; for a highlight entry this does nothing, and its text stays
     * the title.
     */
    public void setTitle(String title) {
        if(bookmarkItem != null) {
            bookmarkItem.setTitle(title);
        }
    }

    public Calendar getCreated() {
        if(highlightItem != null) {
            return highlightItem.created;
        }
        if(bookmarkItem != null) {
            return bookmarkItem.getCreated();
        }
        return null;
    }

    public Double getPage() {
        if(highlightItem != null) {
            // The highlight's page is a primitive double, so it is boxed and is never null here.
            return highlightItem.page;
        }
        if(bookmarkItem != null) {
            return bookmarkItem.getPage();
        }
        return null;
    }
}
