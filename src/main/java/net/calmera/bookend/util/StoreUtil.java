/*
 * Opens a store page in a browser from a StoreInfo URL template. The user ID and a cloud library
 * identifier are URL-encoded into the "((UID))" and "((UNAME))" placeholders. Only store type 2 is
 * opened; every other type raises an Exception.
 */
package net.calmera.bookend.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.data.StoreInfo;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * @brief ストア関連
 */
public class StoreUtil {
    /**
     * ストアを表示
     * @param context android Context
     * @param storeInfo ストア情報
     * @throws Exception ストア種別が不正な場合など
     */
    public static void openStore( Context context, StoreInfo storeInfo ) throws Exception {
        String strUid = Util.getUserID();	// ユーザ
        String cloudLibraryAuthID;		// Cloud Library 認証ID

        // Type 1 substitutes the auth ID itself; any other type substitutes the custom display
        // name setting.
        if (Util.getCloudLibrarytype() == 1) {
            cloudLibraryAuthID = Util.getCloudLibraryAuthID();
        } else {
            // Cloud Library 認証IDのカスタムタイトル
            cloudLibraryAuthID = Util.getCloudLibraryCustomAuthIdDispName();
        }
        String url = storeInfo.url;
        if (StringUtil.isNotEmpty(strUid)) {
            // Each placeholder is replaced only when its value is non-empty; otherwise the literal
            // placeholder stays in the URL.
            url = url.replace("((UID))", URLEncoder.encode(strUid, "UTF-8"));
        }
        if (StringUtil.isNotEmpty(cloudLibraryAuthID)) {
            url = url.replace("((UNAME))", URLEncoder.encode(cloudLibraryAuthID, "UTF-8"));
        }

        if(storeInfo.type == 2)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else
        {
            // The message comes from the store_type_NG string resource.
            throw new Exception(context.getString(R.string.store_type_NG));
        }
    }
}
