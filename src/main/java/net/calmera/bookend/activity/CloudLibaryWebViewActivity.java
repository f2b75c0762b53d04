package net.calmera.bookend.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookend.util.Util;
import net.calmera.bookendlib.Logput;

public class CloudLibaryWebViewActivity extends BookendActivity {

    private WebView mWebView;
    private ImageButton mReloadButton;
    private ProgressBar            mLoadingProgress;
    /**
     * Set to this activity so that the click listener and the web view client can call the
     * BookendActivity methods.
     */
    private BookendActivity mActivity;
    /**
     * init below binds the menu bar to this activity as the WEBSHELF screen.
     */
    private MenuBarSubActivity mMenuBarSubActivity  = new MenuBarSubActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logput.d("");

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_cloud_libary_web_view);
            mActivity = this;

            mWebView =  (WebView)findViewById(R.id.be_cloudlibrary_webview);
            mReloadButton = (ImageButton)findViewById(R.id.be_cloudlibrary_reload);
            mLoadingProgress = (ProgressBar)findViewById(R.id.be_cloudlibrary_progress);

            // A wide viewport together with overview mode starts the page zoomed out to fit the
            // screen width.
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setWebChromeClient(new WebChromeClient());


            mWebView.setWebViewClient(new CustomWebViewClient());

            mMenuBarSubActivity.init(this, ActivityName.WEBSHELF);

            setEventHandler();
            // Any exception here, including one from openUrl, is logged and ignored, and the
            // activity stays open.
            openUrl();

        } catch (Throwable tr) {
            Logput.e("## Ignored exception", tr);
        }
    }

    @Override
    protected void onResume() {
        Logput.d("");

        try {
            // The spinner is hidden on every resume, whatever the load state; it shows again at
            // the next onPageStarted.
            super.onResume();
            //スピナー表示停止
            mLoadingProgress.setVisibility(View.GONE);

        } catch (Throwable tr) {
            Logput.e("## Ignored exception", tr);
        }
    }

    @Override
    protected void onPause() {
        Logput.d("");

        try {
            super.onPause();
        } catch (Throwable tr) {
            Logput.e("## Ignored exception", tr);
        }
    }

    @Override
    protected void onDestroy() {
        Logput.d("");

        try {
            super.onDestroy();
        } catch (Throwable tr) {
            Logput.e("## Ignored exception", tr);
        }
    }


    /**
     * クラウド蔵書URLを呼び出します。
     */
    private void openUrl() throws BookendException, UnsupportedEncodingException{
        // The staging flag from Util.isStgMode decides which URL template CustomAppUtil returns.
        String cloudLibraryUrl = CustomAppUtil.getCloudLibraryUrl(this, Util.isStgMode(this));
        // Every "((LID))" is replaced with the library id, form-encoded as UTF-8; for example, a
        // space becomes "+" and "&" becomes "%26".
        cloudLibraryUrl = cloudLibraryUrl.replace("((LID))", URLEncoder.encode(Util.getLibraryID(),"UTF-8"));

        mWebView.clearHistory();
        mWebView.loadUrl(cloudLibraryUrl);
    }

    /**
     * イベントハンドラをセットします。
     */
    private void setEventHandler(){
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //クラウド蔵書情報の更新
                mActivity.openCloudLibrary(60,false);
                mWebView.reload();
            }
        });

    }

    /**
     * intent url から standard url に変換する。
     */
    static String getStandardUrlFromIntentUrl(String intentUrl) {
        int intentBeginIndexOfHash = intentUrl.indexOf("#Intent;");
        if (intentBeginIndexOfHash == -1) {
            throw new IllegalArgumentException("begin intent param not found.");
        }
        int intentHeaderLength = "#Intent;".length();

        String scheme = null;

        String[] intentParams = intentUrl.substring(intentBeginIndexOfHash + intentHeaderLength).split(";");
        for (int i=0; i < intentParams.length; i++){

            // "end" splits into a single part and is skipped. The first key that equals "scheme",
            // ignoring case, supplies the scheme.
            String[] values = intentParams[i].split("=");
            if(values.length < 2){
                continue;
            }
            String key = values[0];
            String value = values[1];
            if(key.compareToIgnoreCase("scheme") == 0){
                scheme = value;
                break;
            }
        }

        if (scheme == null) {
            throw new IllegalArgumentException("scheme not found.");
        }

        // The standard URL ends where the intent parameters begin.
        int intentEndIndexOfHash = intentBeginIndexOfHash;

        return scheme + intentUrl.substring(intentUrl.indexOf("://"), intentEndIndexOfHash);
    }

    class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try{
                Logput.v("url = " + url);

                if(url != null && url.startsWith("intent://")){
                    String schemeUri = getStandardUrlFromIntentUrl(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUri));
                    intent.putExtra("authWebsite", false);
                    mActivity.startActivity(intent);
                    // Returning true stops the WebView from loading the intent URL itself.
                    return true;
                }

            } catch (Throwable tr) {
                Logput.e("## Ignored exception", tr);
            }
            // Any other URL gets WebViewClient's default handling, which lets the WebView load it.
            return super.shouldOverrideUrlLoading(view, url);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            //スピナー表示開始
            mLoadingProgress.setVisibility(View.VISIBLE);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            //スピナー表示停止
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

}
