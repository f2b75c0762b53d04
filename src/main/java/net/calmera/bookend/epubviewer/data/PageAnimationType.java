package net.calmera.bookend.epubviewer.data;

/**
 * Page turn animation (EPUB viewer setting 315): 1 = pile up (default), 2 = horizontal slide.
 */
public enum PageAnimationType {
    PileUp(1),
    SlideHorizontal(2);

    private final int mValue;

    PageAnimationType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static PageAnimationType fromValue(int value) {
        for (PageAnimationType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return PileUp;
    }
}
