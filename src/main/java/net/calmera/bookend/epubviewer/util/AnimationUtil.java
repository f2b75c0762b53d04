package net.calmera.bookend.epubviewer.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * View animations of the EPUB viewer. Callers may be on a worker thread: the work is posted to the UI
 * thread.
 */
public class AnimationUtil {

    /** Fades the view out over durationMs, then hides it (GONE) and restores its alpha. */
    public static void fadeOut(final View view, final int durationMs) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(0f).setDuration(durationMs).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                        view.setAlpha(1f);
                    }
                });
            }
        });
    }
}
