/*
 * Opens a link passed in the "actionlink" entry of the "MyPackage" bundle extra in a WebView. Any
 * navigation whose URL starts with that link is handed to another app through ACTION_VIEW. Other
 * URLs load inside the WebView.
 */
package com.fenbezo.audioviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class OuterLink extends Activity {
	WebView wv_outerlink;
	ImageButton ibtn_close_outerlink;
	String actionLink;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outer_link);
		
		ibtn_close_outerlink = (ImageButton)findViewById(R.id.ibtn_close_outerlink);
		ibtn_close_outerlink.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Intent intent = getIntent();
		// The caller must supply this bundle, because getString is called on it without a check.
		Bundle bundle = intent.getBundleExtra("MyPackage");
		actionLink = bundle.getString("actionlink");
		
		wv_outerlink = (WebView)findViewById(R.id.wv_outerlink);
		wv_outerlink.setWebViewClient(new WebViewClient() {
		    @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith(actionLink)) {
		    	    view.getContext().startActivity(
		    	             new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		    	    return true;
		    	} else {
		    	    // Returning false lets the WebView load the page itself.
		    	    return false;
		    	}
		    }
		});
		wv_outerlink.loadUrl(actionLink);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}
}
