/*
 * Watches each touch and turns it into tap, swipe and page-drag calls on the event handler, while
 * always passing the event on to the WebView itself. ACTION_DOWN records the down position and
 * time, which every later event of the gesture is measured against. A second finger marks the
 * gesture as multi-touch, and no tap or swipe is then reported on lift. The layout and frame width
 * come from the JavaScript bridge and are used only for dragging.
 */
package net.calmera.bookend.epubviewer.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import net.calmera.bookend.epubviewer.data.RenditionLayout;

/**
 * The reader WebView. Besides the WebView's own handling of each touch (links, text selection, zoom),
 * it reports taps, swipes and, for reflowable books, the page following a horizontal drag to the
 * event handler. While disabled (freehand drawing) the page gets the touches alone.
 */
public class MyWebView extends WebView {
    private static final int RESET_POSITION_DURATION_MS = 200;

    private MyWebViewEventHandler mEventHandler;
    private boolean mEventEnabled = true;
    // set from the JavaScript bridge thread
    private volatile RenditionLayout mRenditionLayout = RenditionLayout.Unknown;
    /**
     * 0 until set; toFrameDistance then passes view pixels through unscaled.
     */
    private volatile int mEpubReaderFrameWidth;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private long mDownTime;
    private boolean mDragging;
    private boolean mMultiTouch;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEventHandler(MyWebViewEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public MyWebViewEventHandler getEventHandler() {
        return mEventHandler;
    }

    public void disableEvent() {
        mEventEnabled = false;
    }

    public void enableEvent() {
        mEventEnabled = true;
    }

    public void setRenditionLayout(RenditionLayout renditionLayout) {
        mRenditionLayout = renditionLayout;
    }

    /** Width of the reader's frame in CSS pixels, to turn finger distances into page distances. */
    public void setEpubReaderFrameWidth(int width) {
        mEpubReaderFrameWidth = width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mEventEnabled && mEventHandler != null) {
            handleGesture(event);
        }
        // The WebView always gets the event as well, and its result is what this method returns.
        return super.onTouchEvent(event);
    }

    private void handleGesture(MotionEvent event) {
        // Computed before the switch; on ACTION_DOWN they use the previous gesture's values and
        // are not read.
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownTime = event.getEventTime();
                mDragging = false;
                mMultiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // pinch zoom belongs to the WebView
                mMultiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts once the finger passes the touch slop more sideways than
                // vertically (e.g. slop 16, dx 20, dy 5). After that it follows every move,
                // whatever the direction.
                if (!mMultiTouch && mRenditionLayout == RenditionLayout.Reflow
                        && (mDragging || Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy))) {
                    mDragging = true;
                    mEventHandler.movePagePosition(toFrameDistance(dx), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mMultiTouch) {
                    break;
                }
                // A swipe needs more than a sixth of the view's width: on a 1080 px view, dx -300
                // and dy 40 turn the page right to left, ending any drag first.
                if (Math.abs(dx) > getWidth() / 6f && Math.abs(dx) > Math.abs(dy)) {
                    if (mDragging) {
                        mEventHandler.endMovePagePosition();
                    }
                    if (dx < 0) {
                        mEventHandler.onSwipeRtoL();
                    } else {
                        mEventHandler.onSwipeLtoR();
                    }
                } else if (mDragging) {
                    // A drag that falls short of a swipe slides the page back in 200 ms.
                    mEventHandler.resetMovePagePosition(RESET_POSITION_DURATION_MS);
                } else if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop
                        && event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout()) {
                    mEventHandler.onSingleTap();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mEventHandler.resetMovePagePosition(RESET_POSITION_DURATION_MS);
                }
                break;
        }
    }

    private int toFrameDistance(float dx) {
        int frameWidth = mEpubReaderFrameWidth;
        // Scales by frame width over view width: a 540 CSS px frame on a 1080 px view turns dx 200
        // into 100.
        return Math.round(frameWidth > 0 && getWidth() > 0 ? dx * frameWidth / getWidth() : dx);
    }
}
