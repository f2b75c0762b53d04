package net.calmera.bookend.epubviewer.webview;

import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;

import net.calmera.bookend.epubviewer.cache.CacheManager;
import net.calmera.bookend.epubviewer.data.FileType;
import net.calmera.bookend.epubviewer.webserver.WebServer;
import net.calmera.bookend.sdk.util.CryptUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookendlib.Logput;

/**
 * Loads the book's files for the reader page. A streamed book's files (under the distribution URL) come
 * from the CacheManager's cache, downloaded there on first use, and are decrypted for KREPUBS like a
 * protected book's files (see WebServer). When the container or the package document of the book
 * cannot be had, the event handler hears of it (onRequiredEpubFileMissing).
 */
public class MyWebViewClient extends WebViewClient {
    private MyWebView mWebView;
    private DisplayMetrics mDisplayMetrics;
    private volatile FileType mFileType;
    private volatile byte[] mKey;
    private volatile String mDistributionUrl;

    public void setWebView(MyWebView webView) {
        mWebView = webView;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
    }

    public void setFileType(FileType fileType) {
        mFileType = fileType;
    }

    public void setKey(byte[] key) {
        mKey = key;
    }

    public void setDistributionUrl(String distributionUrl) {
        mDistributionUrl = distributionUrl;
    }

    /**
     * The book's pages must not be taller than maxHeightMM millimetres: the WebView's height is limited
     * to that (centred) when the screen is taller.
     */
    public void setMaxHeightMM(int maxHeightMM) {
        int maxHeight = Math.round(maxHeightMM * mDisplayMetrics.ydpi / 25.4f);
        if (maxHeight >= mDisplayMetrics.heightPixels) {
            return;
        }
        ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
        lp.height = maxHeight;
        if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_VERTICAL);
        }
        mWebView.setLayoutParams(lp);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String distributionUrl = mDistributionUrl;
        if (distributionUrl == null || !url.startsWith(distributionUrl)) {
            return null;
        }
        try {
            File cache = CacheManager.getInstance().createUrlCache(url);
            byte[] data = FileUtil.readFileData(cache);
            if (mFileType == FileType.KREPUBS && mKey != null) {
                data = CryptUtil.decrypt(data, mKey);
            }
            return new WebResourceResponse(WebServer.getMimeType(request.getUrl().getPath()), null, 200, "OK",
                    null, new ByteArrayInputStream(data));
        } catch (Exception e) {
            Logput.v("shouldInterceptRequest: " + url, e);
            onLoadFailed(request.getUrl());
            return new WebResourceResponse("text/plain", null, 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String distributionUrl = mDistributionUrl;
        // streamed files report their failures in shouldInterceptRequest
        if (distributionUrl == null || !request.getUrl().toString().startsWith(distributionUrl)) {
            onLoadFailed(request.getUrl());
        }
    }

    private void onLoadFailed(Uri url) {
        String path = String.valueOf(url.getPath());
        boolean required = path.endsWith("META-INF/container.xml") || path.endsWith(".opf");
        MyWebViewEventHandler handler = mWebView.getEventHandler();
        if (required && handler != null) {
            handler.onRequiredEpubFileMissing(url.toString());
        }
    }
}
