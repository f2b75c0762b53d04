/*
 * Declares the callbacks through which reader events and query results reach an implementing
 * class: settings, page counting, navigation data, layout, drawing, lifecycle, media overlay,
 * pagination, text selection, thumbnails and search. Every method returns void, so each one is a
 * notification rather than a request. The get-prefixed methods receive the requested value as
 * their argument instead of returning it. Most results arrive as typed data objects, and a few
 * arrive as raw JSON strings or primitives.
 */
package net.calmera.bookend.epubviewer.webview;

import java.util.ArrayList;

import net.calmera.bookend.epubviewer.data.AllDrawingData;
import net.calmera.bookend.epubviewer.data.BookmarkItem;
import net.calmera.bookend.epubviewer.data.DrawingSetting;
import net.calmera.bookend.epubviewer.data.HighlightItem;
import net.calmera.bookend.epubviewer.data.MediaOverlaySettings;
import net.calmera.bookend.epubviewer.data.PackageInfo;
import net.calmera.bookend.epubviewer.data.Page;
import net.calmera.bookend.epubviewer.data.PageInfo;
import net.calmera.bookend.epubviewer.data.SearchResult;
import net.calmera.bookend.epubviewer.data.TextMarkerSelectedEventData;
import net.calmera.bookend.epubviewer.data.TextSelectedEventData;
import net.calmera.bookend.epubviewer.data.TocItem;
import net.calmera.bookend.epubviewer.data.ViewerSetting;

public interface WebAppInterfaceEventHandler {
    // Settings
    void getViewerSettingsResult( ViewerSetting viewerSetting );
    void getDrawingSetting( DrawingSetting drawingSetting );

    void getMediaOverlaySettings( MediaOverlaySettings mediaOverlaySettings );

    // Page info update
    void updatePageInfoStarted( int totalNumberOfPages );
    void updatePageInfoProgress( int pageIndex, int totalNumberOfPages );
    void updatePageInfoCompleted( PageInfo pageInfo );

    void getCurrentPageResult( Page page );
    void linkClicked( String href, int linkType, Page page );

    // Navigation
    void getTocObject( ArrayList<TocItem> tocItems );
    /**
     * Unlike the navigation callbacks around it, this one passes the calculated page data as an
     * unparsed JSON string, so the implementer does the decoding.
     */
    void getCalculatedPageInfo(String calculatedPageInfoJson );
    void getBookmarkOfCurrentPage( ArrayList<BookmarkItem> bookmarkItems );
    void getAllDrawingData( AllDrawingData allDrawingData );
    void getAllBookmarks( ArrayList<BookmarkItem> bookmarkItems );
    void getAllTextMarkers( ArrayList<HighlightItem> highlightItems );
    void getPackageInfoResult( PackageInfo packageInfo );

    // Layout
    void getVerticalWritingResult( boolean isVertical );
    void getRenditionLayoutResult( String renditionLayoutCssStyle );
    void getPageDirectionResult( String pageDirectionCssStyle );

    void getEpubReaderFrameWidth( int width );

    // Drawing
    void drawingStarted();
    void drawingFinished();

    // Reader lifecycle
    void settingsApplied();
    void readerViewCreated();
    void readerInitialized();

    // MediaOverlay
    void mediaOverlayAvailable();
    void mediaOverlayAudioPlayed();
    void mediaOverlayAudioPaused();
    void mediaOverlayFollowTextChanged( boolean isFollowTextEnabled );

    // Pagination
    void paginationChanged( PageInfo pageInfo );
    void getAnalyticsLog( String analyticsLogJson );

    // TextMarker
    void textSelected(TextSelectedEventData data );
    void textMarkerSelected(TextMarkerSelectedEventData data );

    // Thumbnail
    void createThumbnailResult(int pageIndex, byte[] thumbnailImage, int width, int height);

    // Search
    void getSearchResult( SearchResult searchResult );
}
