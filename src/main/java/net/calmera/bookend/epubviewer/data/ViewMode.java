/*
 * Maps each page-spread mode to the string stored in the settings file and to a display-name
 * string resource. The index methods rely on declaration order, so Auto is 0, Single 1 and Double
 * 2.
 */
package net.calmera.bookend.epubviewer.data;

import android.content.Context;

import net.calmera.bookend.epubviewer.R;

/**
 * Page spread: automatic (by screen width), always single or always double page.
 */
public enum ViewMode {
    Auto("auto", R.string.ep_view_mode_auto),
    Single("single", R.string.ep_view_mode_single),
    Double("double", R.string.ep_view_mode_double);

    private final String mValue;
    private final int mNameId;

    ViewMode(String value, int nameId) {
        mValue = value;
        mNameId = nameId;
    }

    public String getValue() {
        return mValue;
    }

    public int getIndex() {
        return ordinal();
    }

    public static int getNumberOfViewMode() {
        return values().length;
    }

    /**
     * The index must lie from 0 to getNumberOfViewMode() - 1, otherwise values() throws
     * ArrayIndexOutOfBoundsException. getDisplayNameFromIndex has the same range.
     */
    public static ViewMode getFromIndex(int index) {
        return values()[index];
    }

    public static String getDisplayNameFromIndex(Context context, int index) {
        return context.getString(values()[index].mNameId);
    }

    /** Auto for an unknown or empty value. */
    public static ViewMode getFromValue(String value) {
        for (ViewMode mode : values()) {
            if (mode.mValue.equals(value)) {
                return mode;
            }
        }
        return Auto;
    }
}
