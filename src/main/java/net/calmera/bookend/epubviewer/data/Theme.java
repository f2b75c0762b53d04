/*
 * Maps each colour theme to the string stored in settings and to a display-name string resource.
 * The index methods use declaration order, so Default is 0, Sepia 1 and Night 2, and reordering
 * the constants changes what a stored index means.
 */
package net.calmera.bookend.epubviewer.data;

import android.content.Context;

import net.calmera.bookend.epubviewer.R;

/**
 * Colour theme of reflowable books; the value is what the reader page takes.
 */
public enum Theme {
    Default("default", R.string.ep_theme_default),
    Sepia("sepia", R.string.ep_theme_sepia),
    Night("night", R.string.ep_theme_night);

    private final String mValue;
    private final int mNameId;

    Theme(String value, int nameId) {
        mValue = value;
        mNameId = nameId;
    }

    public String getValue() {
        return mValue;
    }

    public int getIndex() {
        return ordinal();
    }

    public static int getNumberOfTheme() {
        return values().length;
    }

    /**
     * The index must lie from 0 to getNumberOfTheme() - 1, otherwise values() throws
     * ArrayIndexOutOfBoundsException. getDisplayNameFromIndex has the same range.
     */
    public static Theme getFromIndex(int index) {
        return values()[index];
    }

    public static String getDisplayNameFromIndex(Context context, int index) {
        return context.getString(values()[index].mNameId);
    }

    /** Default for an unknown or empty value. */
    public static Theme getFromValue(String value) {
        for (Theme theme : values()) {
            if (theme.mValue.equals(value)) {
                return theme;
            }
        }
        return Default;
    }
}
