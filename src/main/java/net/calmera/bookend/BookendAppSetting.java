package net.calmera.bookend;

import java.util.List;

import net.calmera.bookend.sdk.api.data.StoreInfo;

/**
 * Bookendアプリの設定値を管理するシングルトンクラス。
 */
public class BookendAppSetting {

    //フィールド
    //**********************************************************************************************

    private static BookendAppSetting instance = null;

    public boolean initOK = false;
    public String labelID = "__ALL__";
    public boolean updateAppMessage = false;
    public boolean isBookShelfDurty = true;  // 本棚表示時に状態の更新が必要ならtrue
    public List<StoreInfo> storeList;


    /**
     * In-memory only; nothing here is persisted, so the values reset when the process restarts.
     */
    public static BookendAppSetting getInstance() {

        if (instance == null) {
            instance = new BookendAppSetting();
       }

        return instance;
    }

}
