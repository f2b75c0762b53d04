package net.calmera.bookend.epubviewer.data;

/**
 * How fixed-layout pages are scaled: fit the screen, fit the width, or a user zoom value.
 */
public enum ZoomStyle {
    FitScreen("fit-screen"),
    FitWidth("fit-width"),
    User("user");

    private final String mValue;

    ZoomStyle(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /** FitScreen for an unknown or empty value. */
    public static ZoomStyle getFromValue(String value) {
        for (ZoomStyle style : values()) {
            if (style.mValue.equals(value)) {
                return style;
            }
        }
        return FitScreen;
    }
}
