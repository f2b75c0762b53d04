package net.calmera.bookend.activity;

/**
 * Identifies the current screen; passed to MenuBarSubActivity.init, as the web shelf screen does
 * with WEBSHELF.
 */
public enum ActivityName {
    // メインライブラリ画面
    MAIN,
    // Web本棚画面
    WEBSHELF,
    // その他画面
    OTEHR

}
