package net.calmera.bookend.epubviewer.webview;

/**
 * Gestures on the reader WebView and load failures, as MyWebView and MyWebViewClient report them.
 */
public interface MyWebViewEventHandler {
    void onSingleTap();

    void onSwipeRtoL();

    void onSwipeLtoR();

    void onRequiredEpubFileMissing(String epubPath);

    /** The page follows the finger: moveLeft CSS pixels, transitionDuration ms (0 while dragging). */
    void movePagePosition(int moveLeft, int transitionDuration);

    void endMovePagePosition();

    void resetMovePagePosition(int resetPositionAnimationDuration);
}
