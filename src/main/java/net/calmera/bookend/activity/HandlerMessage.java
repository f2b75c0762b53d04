/*
 * Integer codes used in the what field of Handler messages. BookendActivity's mBaseHandler acts
 * only on codes 1 to 4, the dialog codes, and ignores the bookshelf and item codes in the 100s and
 * 200s.
 */
package net.calmera.bookend.activity;

public class HandlerMessage {
    // メインライブリ画面表示更新
    public static final int UPDATE_BOOKSHELF = 100;
    // エラー画面表示
    public static final int SHOW_ERROR = 1;
    // エラー画面後終了
    public static final int SHOW_ERROR_WITH_FINISH_APP = 2;
    // リセットダイアログ表示
    public static final int SHOW_RESET_DIALOG = 3;
    // 変更ダイアログ表示
    public static final int SHOW_CHANGE_DIALOG = 4;
    // Web本棚画面表示更新
    public static final int UPDATE_WEB_BOOKSHELF = 201;
    // アイテム状態の更新
    public static final int ITEM_STATUS_UPDATED = 200;
    // ダウンロード完了
    public static final int ITEM_DOWNLOAD_COMPLETED = 202;
    // ダウンロードキャンセル
    public static final int ITEM_DOWNLOAD_CANCELED = 203;

}
