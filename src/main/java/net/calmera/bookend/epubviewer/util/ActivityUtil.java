package net.calmera.bookend.epubviewer.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

/**
 * Activity helpers of the EPUB viewer.
 */
public class ActivityUtil {

    /** Space the system bars take at each edge of the window (zeros before the window has insets). */
    public static Rect getSystemWindowPadding(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                return new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
        }
        return new Rect();
    }
}
