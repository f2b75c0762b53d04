/*
 * Maps each file type to a fixed integer code and back.
 */
package net.calmera.bookend.epubviewer.data;

/**
 * ファイルタイプ
 */
public enum FileType {
    EPUB(6),
    KREPUB(7),
    EPUBS(32),
    KREPUBS(33);

    private int mValue;

    /**
     * コンストラクタ
     */
    FileType(int value) {

        // 数値を設定
        mValue = value;
    }

    /**
     * 数値を取得
     */
    public int getValue() {

        // 数値を返す
        return mValue;
    }

    /**
     * 数値からファイルタイプを取得
     */
    public static FileType getFromValue(int value) {

        // Linear search over all constants; an unknown code such as 8 throws
        // IllegalArgumentException with "unknown value: 8".
        FileType[] types = FileType.values();

        for(int i = 0; i < types.length; i++) {

            // 数値と一致する場合
            if(value == types[i].getValue()) {

                // ファイルタイプを返す
                return types[i];
            }
        }

        // 存在しない場合は例外をスロー
        throw new IllegalArgumentException("unknown value: " + value);
    }
}
