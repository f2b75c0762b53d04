/*
 * Plain holder for a book's bookmarks, text markers and drawings, which AppUtil fills on load and
 * reads on save. A field left null is skipped on save, so the settings file keeps what it already
 * held for that kind.
 */
package net.calmera.bookend.epubviewer.data;

import java.util.ArrayList;

/**
 * The annotations of one book: bookmarks, text markers and freehand drawings. Null = not loaded.
 */
public class AnnotationData {
    private ArrayList<BookmarkItem> bookmarks;
    private ArrayList<HighlightItem> textMarkers;
    private AllDrawingData drawingData;

    public ArrayList<BookmarkItem> getBookmarks() { return bookmarks; }
    public void setBookmarks(ArrayList<BookmarkItem> bookmarks) { this.bookmarks = bookmarks; }
    public ArrayList<HighlightItem> getTextMarkers() { return textMarkers; }
    public void setTextMarkers(ArrayList<HighlightItem> textMarkers) { this.textMarkers = textMarkers; }
    public AllDrawingData getDrawingData() { return drawingData; }
    public void setDrawingData(AllDrawingData drawingData) { this.drawingData = drawingData; }
}
