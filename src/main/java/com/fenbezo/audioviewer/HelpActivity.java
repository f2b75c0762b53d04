package com.fenbezo.audioviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class HelpActivity extends Activity {
    private WebViewClient client_help;
    WebView wv_help;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        ImageButton ibtn_close = (ImageButton) (findViewById(R.id.ibtn_close_help));
        ibtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HelpActivity.this.onBackPressed();
            }
        });
        client_help = new WebViewClient();
        wv_help = (WebView) this.findViewById(R.id.wv_help);
        // Because a client is set, links open inside this WebView and not in an external browser.
        wv_help.setWebViewClient(new DuckyWebViewClient());
        // The dialog stays up until the first page finishes loading.
        dialog = ProgressDialog.show(this, "", "LOADING....");
        new NewsTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    public class DuckyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (dialog != null)
                dialog.dismiss();
            super.onPageFinished(view, url);
            // Runs after every finished page, so pages reached by links also get the 10% side
            // margins. It relies on JavaScript, which NewsTask turns on.
            wv_help
                    .loadUrl("javascript:document.getElementsByTagName('body')[0].style.marginLeft = '10%';document.getElementsByTagName('body')[0].style.marginRight = '10%';");

        }

    }

    public class NewsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {
            return (null);
        }

        // WebView methods must be called on the UI thread, where onPostExecute runs.
        @Override
        protected void onPostExecute(Void unused) {
            wv_help.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wv_help.getSettings().setJavaScriptEnabled(true);
            wv_help.getSettings().setSupportZoom(true);
            wv_help.getSettings().setAllowFileAccess(false);
            // setAllowUniversalAccessFromFileURLs exists only from API 16.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                wv_help.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            // The test is strictly greater than 11, so API 11 devices take the branch without
            // display-control settings.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                wv_help.getSettings().setBuiltInZoomControls(true);
                wv_help.getSettings().setDisplayZoomControls(false);
            } else {
                wv_help.getSettings().setBuiltInZoomControls(false);

            }
            wv_help.setHorizontalScrollBarEnabled(false);
            wv_help.setVerticalScrollBarEnabled(false);
            // Enable HTML5 localstorage
            wv_help.getSettings().setDomStorageEnabled(true);
            // Load images automatically
            wv_help.getSettings().setLoadsImagesAutomatically(true);

            wv_help.clearCache(true);
            wv_help.loadUrl(getString(R.string.audio_help_url));
        }

    }

}
