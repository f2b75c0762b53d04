package com.fenbezo.audioviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Hosts one page in an ExtendedWebView and turns link clicks into player commands, external views
 * or pager moves.
 */
public final class ContentFragment extends Fragment {

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    ExtendedWebView wv;
    PlayerControlActivity pl = new PlayerControlActivity();
    public int zoom;
    static GestureDetector mGestureDetector;
    static ScaleGestureDetector mScaleGestureDetector;
    Intent intent;
    private WebViewClient client;
    PlayerControlActivity myActivity;

    /**
     * The detector goes into a static field, so every fragment uses the one passed most recently.
     * The message rides in the arguments bundle so it is kept when the fragment is recreated.
     */
    public static final ContentFragment newInstance(String message, GestureDetector mGestureDetector) {

        ContentFragment f = new ContentFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString(EXTRA_MESSAGE, message);

        f.setArguments(bundle);

        ContentFragment.mGestureDetector = mGestureDetector;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myActivity = (PlayerControlActivity) getActivity();
        // Arguments are set only through newInstance; the message is the URL loaded below.
        String message = getArguments().getString(EXTRA_MESSAGE);

        View v = inflater.inflate(R.layout.myfragment_layout, container, false);
        FrameLayout layout = (FrameLayout) v.findViewById(R.id.layout_webview);

        // The view is built in code rather than inflated so it can be handed the shared static
        // detectors.
        wv = new ExtendedWebView(getActivity(), mGestureDetector, mScaleGestureDetector);
        layout.addView(wv);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportZoom(true);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setVerticalScrollBarEnabled(false);
        // Enable HTML5 localstorage
        wv.getSettings().setDomStorageEnabled(true);
        // Load images automatically
        wv.getSettings().setLoadsImagesAutomatically(true);
        // The pages are decrypted files loaded by file:/// URL (off by default from API 30).
        wv.getSettings().setAllowFileAccess(true);

        wv.clearCache(true);

        // setTextZoom needs API 14; older devices fall back to the coarse TextSize steps.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            wv.getSettings().setTextZoom(myActivity.getZoomValue());
        } else {
            wv.getSettings().setTextSize(myActivity.getZoomValueTextSize());
        }

        client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning true keeps the WebView from navigating on its own, so every link goes
                // through takeAction.
                takeAction(url);
                return true;
            }

            // Handles audio:// player commands, external links and chapter links.
            private void takeAction(String url) {

                // Exact matches are tested first, so the next and prev URLs never reach the
                // numeric parser further down.
                if (url.equals("audio://play/next")) {
                    PlayerControlActivity.getInstance().hideControllers();

                    PlayerControlActivity.getInstance().manageAction(PlayerControlActivity.NEXT_ACTION, myActivity.currentAudio);

                } else if (url.equals("audio://play/prev")) {
                    PlayerControlActivity.getInstance().hideControllers();

                    PlayerControlActivity.getInstance().manageAction(PlayerControlActivity.PREVIOUS_ACTION, myActivity.currentAudio);

                } else if (url.equals("audio://stop")) {
                    myActivity.ibtn_play_audio.setBackgroundResource(R.drawable.play_selector);

                    myActivity.manageAction(PlayerControlActivity.STOP_ACTION, myActivity.currentAudio);
                } else if (url.equals("audio://pause")) {
                    // Pause only acts while playing and resume only while stopped, so repeated
                    // taps send nothing twice.
                    if (myActivity.isPlaying) {
                        myActivity.ibtn_play_audio.setBackgroundResource(R.drawable.play_selector);

                        myActivity.manageAction(PlayerControlActivity.PAUSE_ACTION, myActivity.currentAudio);
                    }

                } else if (url.equals("audio://resume")) {

                    if (!myActivity.isPlaying) {
                        myActivity.manageAction(PlayerControlActivity.PLAY_ACTION, myActivity.currentAudio);
                    }
                } else {

                    // After an external view is started, the later checks still run on the same
                    // URL.
                    if (url.contains(".com")) {
                        // HIDE popup window when link is clicked.
                        myActivity.hideControllers();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }

                    if (url.contains("audio://play")) {
                        try {
                            int sn = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1, url.length()));
                            myActivity.hideControllers();

                            myActivity.currentAudio = sn;
                            myActivity.manageAction(PlayerControlActivity.PLAY_INDEX, myActivity.currentAudio);

                            return;
                        } catch (Exception ex) {

                        }
                    }

                    if ((myActivity.decryptManager == null) || (myActivity.decryptManager.pageFiles == null)) {
                        return;
                    }

                    // The text after the last '/', less any '#' fragment, is compared with each chapter
                    // entry. The loop does not stop at a match, so with duplicates the last one wins.
                    String chapname = url.substring(url.lastIndexOf("/") + 1, url.length()).split("#")[0];
                    // here we need to find out the selected Chapter

                    for (int i = 0; i < myActivity.decryptManager.pageFiles.size(); i++) {
                        if (chapname.equals(myActivity.decryptManager.pageFiles.get(i))) {
                            myActivity.pager.setCurrentItem(i);
                            // here we will select the chapter
                        }
                    }

                }

            }

        };
        wv.setWebViewClient(client);

        // This load goes through ExtendedWebView's override and clears the cache once more.
        wv.loadUrl(message);

        // this couple of line is needed to stop action on long click.
        wv.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View view) {

                return true;

            }

        });

        wv.setLongClickable(false);
        return v;

    }

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reapplies the zoom the activity stored. Before onCreateView there is no view and nothing
     * happens.
     */
    public void setZoom() {
        if (wv != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                wv.getSettings().setTextZoom(myActivity.getZoomValue());
            } else {
                wv.getSettings().setTextSize(myActivity.getZoomValueTextSize());
            }

        }

    }

    /**
     * Gives 100 (percent) when there is no view or on devices below API 14.
     */
    public int getZoomValue() {
        if (wv != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                return wv.getSettings().getTextZoom();
            }

        }
        return 100;
    }

    // Use textsize low api
    public WebSettings.TextSize getZoomValueLowAPI() {
        if (wv != null) {
            return wv.getSettings().getTextSize();
        }
        return WebSettings.TextSize.NORMAL;
    }

}
