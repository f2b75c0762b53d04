/*
 * Shows bottom-anchored dialogs that add a coloured text marker to a selected text range or delete
 * an existing marker. Each choice is sent to the viewer's JavaScript bridge, which is then asked
 * to reload all markers. init must run first, because every other method reads the stored
 * activity. Only the most recent create dialog is tracked: opening a new one dismisses the
 * previous one, while delete dialogs are not tracked.
 */
package net.calmera.bookend.epubviewer.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.epubviewer.data.TextMarkerSelectedEventData;
import net.calmera.bookend.epubviewer.data.TextSelectedEventData;
import net.calmera.bookendlib.Logput;

public class TextMarker {
	
	private ViewerActivity mViewerActivity;
	/**
	 * Holds the last create dialog so that the next call can dismiss it before opening another.
	 */
	private AlertDialog mCreateTextMarkerDialog;
	
	public void init(ViewerActivity viewerActivity) {
		mViewerActivity = viewerActivity;
	}
	
	public void showCreateTextMarkerDialog(final TextSelectedEventData eventData) {
		View createTextMarkerView = mViewerActivity.getLayoutInflater().inflate(R.layout.ep_text_marker_dialog, null);
		// Dialog を表示
		if(mCreateTextMarkerDialog != null)
			mCreateTextMarkerDialog.dismiss();
		mCreateTextMarkerDialog = new AlertDialog.Builder(mViewerActivity)
		.setTitle(mViewerActivity.getString(R.string.ep_text_marker))
		.setView(createTextMarkerView)
		.setNegativeButton(mViewerActivity.getString(R.string.ep_cancel), null)
		.show();
		// The gravity is set after show(), on the window of the dialog that show() returned, so
		// the dialog sits at the bottom of the screen.
		mCreateTextMarkerDialog.getWindow().setGravity(Gravity.BOTTOM);
		// All six buttons share the same selection data and differ only in the colour string they
		// send.
		setOnClickListnerForColorButton(mCreateTextMarkerDialog, createTextMarkerView, R.id.ep_text_marker_red, "red", eventData);
		setOnClickListnerForColorButton(mCreateTextMarkerDialog, createTextMarkerView, R.id.ep_text_marker_orange, "orange", eventData);
		setOnClickListnerForColorButton(mCreateTextMarkerDialog, createTextMarkerView, R.id.ep_text_marker_yellow, "yellow", eventData);
		setOnClickListnerForColorButton(mCreateTextMarkerDialog, createTextMarkerView, R.id.ep_text_marker_green, "green", eventData);
		setOnClickListnerForColorButton(mCreateTextMarkerDialog, createTextMarkerView, R.id.ep_text_marker_blue, "blue", eventData);
		setOnClickListnerForColorButton(mCreateTextMarkerDialog, createTextMarkerView, R.id.ep_text_marker_purple, "purple", eventData);
	}
/**
 * The listener adds a marker over the selected CFI range with opacity 0.7 and then requests all
 * markers again. Any Throwable from the bridge is logged and swallowed.
 */
private void setOnClickListnerForColorButton(final AlertDialog alertDialog, final View view, int viewId, final String color, final TextSelectedEventData eventData) {
	ImageButton colorButton = (ImageButton) view.findViewById(viewId);
	colorButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v){
			try {
				mViewerActivity.getJSInterface().addTextMarker(eventData.spineItem.index, eventData.startCfi, eventData.endCfi, color, 0.7f);
				mViewerActivity.getJSInterface().getAllTextMarkers(1, true, true);
			} catch (Throwable t) {
				Logput.e("ignored exception", t);
			}
			// The dialog is dismissed whether or not the bridge calls succeeded.
			alertDialog.dismiss();
		}
	});
}
	
	public void showDeleteTextMarkerDialog(final TextMarkerSelectedEventData eventData) {
		new AlertDialog.Builder(mViewerActivity)
        .setTitle(mViewerActivity.getString(R.string.ep_text_marker))
        .setMessage(mViewerActivity.getString(R.string.ep_text_marker_delete))
        .setPositiveButton(mViewerActivity.getString(R.string.ep_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The marker is deleted by its highlight id, and then all markers are requested
            	// again.
            	mViewerActivity.getJSInterface().deleteTextMarker(eventData.highlightItem.id);
            	mViewerActivity.getJSInterface().getAllTextMarkers(1, true, true);
            }
        })
        .setNegativeButton(mViewerActivity.getString(R.string.ep_cancel), null)
		.show().getWindow().setGravity(Gravity.BOTTOM);
	}
}
