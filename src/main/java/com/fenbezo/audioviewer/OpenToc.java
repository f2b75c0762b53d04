/*
 * Shows the table of contents of the content open in PlayerControlActivity in a WebView and turns
 * taps on its links into page jumps in the player. It reads the player's shared state through
 * PlayerControlActivity.getInstance(): listPathFileDecypt to find the contents page, and
 * decryptManager.pageFiles and pager when a link is followed. The player instance must therefore
 * exist before this activity starts.
 */
package com.fenbezo.audioviewer;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class OpenToc extends Activity {
	WebView wv_opentoc;
	ImageButton close_toc;
	private String tocfile;
	private WebViewClient client;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opentoc);
		
		close_toc = (ImageButton)findViewById(R.id.ibtn_close_toc);
		close_toc.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		wv_opentoc = (WebView)findViewById(R.id.wv_opentoc);		
		wv_opentoc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv_opentoc.getSettings().setJavaScriptEnabled(true);
		wv_opentoc.getSettings().setSupportZoom(true);
		
		// Above Honeycomb, pinch zoom stays on and the on-screen zoom buttons are hidden. Older
		// versions get no built-in zoom.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			wv_opentoc.getSettings().setBuiltInZoomControls(true);
			wv_opentoc.getSettings().setDisplayZoomControls(false);
		}else {
			wv_opentoc.getSettings().setBuiltInZoomControls(false);
		}
		wv_opentoc.setHorizontalScrollBarEnabled(false);
		wv_opentoc.setVerticalScrollBarEnabled(false);
		wv_opentoc.getSettings().setDomStorageEnabled(true);
		wv_opentoc.getSettings().setLoadsImagesAutomatically(true);
		wv_opentoc.getSettings().setAllowFileAccess(true);
		wv_opentoc.clearCache(true);
		
		client = new WebViewClient(){
			// Returning true stops the WebView from navigating, so every link tap goes to
			// takeAction instead.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				takeAction(url);
				return true;
			}
		};
		wv_opentoc.setWebViewClient(client);
		
		// The last matching path wins. If no path ends with a contents page name, tocfile stays
		// null.
		for (int i = 0; i < PlayerControlActivity.getInstance().listPathFileDecypt.size(); i++) {
			if(PlayerControlActivity.getInstance().listPathFileDecypt.get(i).endsWith("toc.html") || PlayerControlActivity.getInstance().listPathFileDecypt.get(i).endsWith("toc.xhtml")){
				tocfile = PlayerControlActivity.getInstance().listPathFileDecypt.get(i);
			}
		}
		wv_opentoc.loadUrl("file:///" + tocfile);
	}
	
	protected void takeAction(String url) {
		if(PlayerControlActivity.getInstance().decryptManager != null &&
				PlayerControlActivity.getInstance().decryptManager.pageFiles != null) {
			// Only the last path segment is compared, e.g. ".../ch02.xhtml" gives "ch02.xhtml". A
			// fragment such as "#s1" is dropped before the comparison.
			String str_url = url.substring(url.lastIndexOf("/") + 1, url.length()).split("#")[0];
			for (int i = 0; i < PlayerControlActivity.getInstance().decryptManager.pageFiles.size(); i++) {
				if(str_url.equals(PlayerControlActivity.getInstance().decryptManager.pageFiles.get(i))) {
					// The position in pageFiles is used directly as the pager page, so pageFiles must be in
					// page order.
					PlayerControlActivity.getInstance().pager.setCurrentItem(i);
					// A link whose file is not in pageFiles leaves the contents page open.
					onBackPressed();
				}
			}
		}
	}
}
