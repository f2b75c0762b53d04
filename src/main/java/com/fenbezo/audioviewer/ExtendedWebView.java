package com.fenbezo.audioviewer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

/**
 * A WebView that clears its cache before every load and turns a pinch into a text-zoom change
 * instead of a page scale.
 */
public class ExtendedWebView extends WebView implements ScaleGestureDetector.OnScaleGestureListener {
    final String TAG = "ExtendedWebView";
    private int screenWidth;
    private int screenHeigh;
    private Context mContext;
    private ViewTreeObserver.OnScrollChangedListener onScrollListener;
    public boolean isScrolling;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    // Every load clears the cache first.
    @Override
    public void loadUrl(String url)
    {
        clearCache(false);
        super.loadUrl(url);
    }
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data,
                                    String mimeType, String encoding, String historyUrl)
    {
        // clearCache(false) drops only the in-memory cache; files on disk are kept.
        clearCache(false);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
    @Override
    public void loadData(String data, String mimeType, String encoding)
    {
        clearCache(false);
        super.loadData(data, mimeType, encoding);
    }
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
    {
        clearCache(false);
        super.loadUrl(url, additionalHttpHeaders);
    }

    private void init() {
        // init runs last in every constructor, so mScaleDetector always ends up reporting to this
        // view, whatever detector was passed in.
        mScaleDetector = new ScaleGestureDetector(mContext, this);
        this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
        setWebChromeClient(new WebChromeClient());

    }

    public ExtendedWebView(Context context) {
        super(context);
        mContext = context;
        init();

    }

    public boolean canScrollHor(float direction) {
        int offset = computeHorizontalScrollOffset();
        // range is content width minus visible width; 0 means the content fits. With 1000 - 400 =
        // 600, forward scrolling is allowed while offset < 599.
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    public boolean canScrollVer(int direction) {

        int offset = computeVerticalScrollOffset();
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init();

    }

    /**
     * The listener is stored and never attached here.
     */
    public ExtendedWebView(Context context, ViewTreeObserver.OnScrollChangedListener scrollListener) {
        super(context);

        mContext = context;
        onScrollListener = scrollListener;
        init();
    }

    public ExtendedWebView(Context context, GestureDetector gesturedetector, ScaleGestureDetector scaledetector) {
        super(context);

        mContext = context;

        mGestureDetector = gesturedetector;
        mScaleDetector = scaledetector;
        init();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeigh() {
        return screenHeigh;
    }

    public void setScreenHeigh(int screenHeigh) {
        this.screenHeigh = screenHeigh;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // The touch listener is installed on each invalidate and replaces the previous one.
        // Routing starts only after the first call. mGestureDetector is set only by the
        // four-argument constructor; without it one-finger events are left to the WebView.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Two-finger events go to the scale detector and return false, so the WebView
                // still gets them as well.
                if (event.getPointerCount() == 2) {
                    mScaleDetector.onTouchEvent(event);


                } else if (mGestureDetector != null) {
                    return mGestureDetector.onTouchEvent(event);
                }

                return false;

            }
        });
    }


    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    interface onScrollChangeListener {
        boolean isSrolling();
    }
    /**
     * Moves one step along SMALLEST..LARGEST and stops at both ends; any other value gives NORMAL.
     */
    WebSettings.TextSize getTextsize(WebSettings.TextSize currentTextSize, boolean isIncrease) {
        if (isIncrease) {
            if (currentTextSize == WebSettings.TextSize.SMALLEST)
                return WebSettings.TextSize.SMALLER;
            if (currentTextSize == WebSettings.TextSize.SMALLER)
                return WebSettings.TextSize.NORMAL;
            if (currentTextSize == WebSettings.TextSize.NORMAL)
                return WebSettings.TextSize.LARGER;
            if (currentTextSize == WebSettings.TextSize.LARGER)
                return WebSettings.TextSize.LARGEST;
            if (currentTextSize == WebSettings.TextSize.LARGEST)
                return WebSettings.TextSize.LARGEST;

        } else {
            if (currentTextSize == WebSettings.TextSize.SMALLEST)
                return WebSettings.TextSize.SMALLEST;
            if (currentTextSize == WebSettings.TextSize.SMALLER)
                return WebSettings.TextSize.SMALLEST;
            if (currentTextSize == WebSettings.TextSize.NORMAL)
                return WebSettings.TextSize.SMALLER;
            if (currentTextSize == WebSettings.TextSize.LARGER)
                return WebSettings.TextSize.NORMAL;
            if (currentTextSize == WebSettings.TextSize.LARGEST)
                return WebSettings.TextSize.LARGER;


        }
        return WebSettings.TextSize.NORMAL;
    }
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        // Span changes of 0.05 px or less are ignored. Any larger change moves text zoom by
        // exactly 1 percent. Growth stops at 300; shrinking stops at 50, the SMALLEST text size.
        float deltaSpan = detector.getCurrentSpan() - detector.getPreviousSpan();
        if ((deltaSpan > .05) || (deltaSpan < -.05)) {
            if (deltaSpan > 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (getSettings().getTextZoom() < 300)
                        getSettings().setTextZoom(getSettings().getTextZoom() + 1);
                } else
                    getSettings().setTextSize(getTextsize(getSettings().getTextSize(), true));
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (getSettings().getTextZoom() > 50)
                        getSettings().setTextZoom(getSettings().getTextZoom() - 1);

                } else
                    getSettings().setTextSize(getTextsize(getSettings().getTextSize(), false));


            }
            // The context must be a PlayerControlActivity, or the cast throws. The new zoom is
            // stored there so setZoom can apply it to other pages.
            PlayerControlActivity mpActivity = (PlayerControlActivity) mContext;

            if (mpActivity != null) {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mpActivity.setZoomValue(getSettings().getTextZoom());

                } else {

                    mpActivity.setZoomValueTextSize(getSettings().getTextSize());


                }

            }
        }
        // Returning true marks the event handled, so the next span delta is measured from this
        // event and does not pile up.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false here would make the detector ignore the rest of the gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }


}
