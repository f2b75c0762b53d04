package net.calmera.bookend.epubviewer.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that can run right to left (for books whose pages turn right to left).
 */
public class SeekBarEx extends SeekBar {
    public SeekBarEx(Context context) {
        super(context);
    }

    public SeekBarEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Mirrored: a layout direction would resolve to left to right, as the app declares no RTL support. */
    public void setReverse(boolean reverse) {
        setScaleX(reverse ? -1 : 1);
    }
}
