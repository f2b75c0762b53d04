package net.calmera.bookend.epubviewer.data;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The device's screen size class; viewer settings are kept per screen size, so a book synced between
 * a phone and a tablet keeps the font size and zoom of each.
 */
public class ScreenSize {
    private final int shortSide;
    private final int longSide;

    private ScreenSize(int shortSide, int longSide) {
        this.shortSide = shortSide;
        this.longSide = longSide;
    }

    public static ScreenSize getInstance(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = Math.round(dm.widthPixels / dm.density);
        int h = Math.round(dm.heightPixels / dm.density);
        return new ScreenSize(Math.min(w, h), Math.max(w, h));
    }

    /** The key settings are stored under: "<short side>x<long side>" in dp (the same in both orientations). */
    public String getKey() {
        return shortSide + "x" + longSide;
    }
}
