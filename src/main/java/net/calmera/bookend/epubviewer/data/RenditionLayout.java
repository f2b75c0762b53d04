package net.calmera.bookend.epubviewer.data;

/**
 * rendition:layout of the book as the reader page reports it ("reflowable" / "pre-paginated").
 */
public enum RenditionLayout {
    Unknown(""),
    Reflow("reflowable"),
    Fixed("pre-paginated");

    private final String mValue;

    RenditionLayout(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /** Unknown for any other text (the raw bridge string may carry quotes). */
    public static RenditionLayout getFromValue(String value) {
        String v = value == null ? "" : value.replace("\"", "").trim();
        for (RenditionLayout layout : values()) {
            if (layout != Unknown && layout.mValue.equalsIgnoreCase(v)) {
                return layout;
            }
        }
        return Unknown;
    }
}
