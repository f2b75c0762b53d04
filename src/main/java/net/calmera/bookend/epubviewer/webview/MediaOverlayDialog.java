/*
 * Builds a dialog with a play/pause button and a follow-text checkbox. It sends the user's choices
 * to the reader page through JSInterface, and takes the page's reports back through updateSatus
 * and onFollowTextChanged. The click handler reads mStatus to choose between pause, resume and
 * play. updateViews redraws both controls from mStatus and mSettings on the handler's thread.
 * Until show has built the controls, reports only change the stored state.
 */
package net.calmera.bookend.epubviewer.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import net.calmera.bookend.epubviewer.R;
import net.calmera.bookend.epubviewer.data.MediaOverlaySettings;
import net.calmera.bookendlib.Logput;

/**
 * Controls of the book's read-aloud audio (media overlay): play / pause and whether the pages follow
 * the read text. The state is what the reader page last reported.
 */
public class MediaOverlayDialog {
    public enum Status {
        Stopped,
        Playing,
        Paused
    }

    private final Context mContext;
    private final Handler mHandler;
    private final JSInterface mJSInterface;
    /**
     * Sent whole to the page; followText changes both from the checkbox and from the page's
     * report.
     */
    private final MediaOverlaySettings mSettings = new MediaOverlaySettings();
    private Status mStatus = Status.Stopped;
    private AlertDialog mDialog;
    private Button mPlayButton;
    private CheckBox mFollowText;

    public MediaOverlayDialog(Context context, Handler handler, JSInterface jsInterface) {
        mContext = context;
        mHandler = handler;
        mJSInterface = jsInterface;
    }

    public void show() {
        // Closes any open dialog first, so repeated calls leave a single dialog with fresh
        // controls.
        dismiss();
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPlayButton = new Button(mContext);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mStatus is not changed here: the label only turns to Pause once the page reports
                // Playing through updateSatus.
                if (mStatus == Status.Playing) {
                    mJSInterface.pauseMediaOverlay();
                } else if (mStatus == Status.Paused) {
                    mJSInterface.resumeMediaOverlay();
                } else {
                    mJSInterface.playMediaOverlay();
                }
            }
        });
        layout.addView(mPlayButton);
        mFollowText = new CheckBox(mContext);
        mFollowText.setText(R.string.ep_mediaoverlay_follow_text);
        // Set before the listener is attached, so the initial value sends nothing to the page.
        mFollowText.setChecked(mSettings.followText);
        mFollowText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Skips values already in mSettings: when updateViews applies a change the page
                // reported, the listener fires with checked equal to followText and nothing is
                // sent back.
                if (checked != mSettings.followText) {
                    mSettings.followText = checked;
                    try {
                        mJSInterface.updateMediaOverlaySettings(mSettings);
                    } catch (Throwable e) {
                        // A failed update is only logged; mSettings keeps the new value.
                        Logput.e("Ignored Exception", e);
                    }
                }
            }
        });
        layout.addView(mFollowText);
        updateViews();
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.ep_mediaoverlay)
                .setView(layout)
                .setPositiveButton(R.string.ep_close, null)
                .show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void updateSatus(Status status) {
        // Stored at once, so getStatus sees it before the views are redrawn on the handler's
        // thread.
        mStatus = status;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    public void onFollowTextChanged(boolean enable) {
        mSettings.followText = enable;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void updateViews() {
        // mPlayButton is null until the first show, and mFollowText is built in the same call, so
        // one check covers both.
        if (mPlayButton != null) {
            mPlayButton.setText(mStatus == Status.Playing ? R.string.ep_mediaoverlay_pause : R.string.ep_mediaoverlay_play);
            mFollowText.setChecked(mSettings.followText);
        }
    }
}
