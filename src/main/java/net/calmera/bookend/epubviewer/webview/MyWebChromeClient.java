/*
 * Lays the page's full-screen view over the reader by adding it to the given root layout at full
 * size. It removes that view when the WebView asks, or when another view replaces it.
 */
package net.calmera.bookend.epubviewer.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

/**
 * Shows full-screen content of the page (e.g. a video) over the reader.
 */
public class MyWebChromeClient extends WebChromeClient {
    private final RelativeLayout mWebViewRoot;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public MyWebChromeClient(RelativeLayout webViewRoot) {
        mWebViewRoot = webViewRoot;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Removes any earlier view first and tells its callback, so only one custom view is shown
        // at a time.
        onHideCustomView();
        mCustomView = view;
        mCustomViewCallback = callback;
        mWebViewRoot.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView != null) {
            mWebViewRoot.removeView(mCustomView);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }
}
