package net.calmera.bookend.util;

import android.content.Context;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.data.CountInfo;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * @brief UIに影響有る処理をまとめるクラス
 */
public class UIUtil {
	
	/**
     * 日付を表示用にフォーマットする
     * @param context 画面のContext
     * @param arg 日付
     * @param isInvertUnlimitedUTC 年が9000以上の時刻を"無期限"に置換するか
     * @return 表示用に置換された文字列
     */
    public static String getUIDateString(Context context, String arg, boolean isInvertUnlimitedUTC) {
    	// The unlimited check runs before the empty check, so arg must be non-null when the flag
    	// is true. An empty string has no '-' and falls through to " - ".
    	if(isInvertUnlimitedUTC && DateUtil.isUnlimitedDate(arg)) {
    		
    		return context.getString(R.string.indefinitely);
    	} else if (StringUtil.isEmpty(arg)) {
            return " - ";
        }
        else
        {
            // Minutes only; seconds are dropped for display.
            return DateUtil.utcToLocal(arg, "yyyy/MM/dd HH:mm");
        }
        
    }
    
    /**
     * 回数を表示用にフォーマットする
     * @param context 画面のContext
     * @param arg 回数
     * @param isInvertUnlimitedCount -1を"無制限"に置換するか
     * @return 表示用に置換された文字列
     */
    public static String getUICountString(Context context, CountInfo arg, boolean isInvertUnlimitedCount) {
    	
    	// A max of -1 means unlimited. Without the flag it prints as-is, for example "3/-1".
    	if(isInvertUnlimitedCount && arg.max == -1) {
    		return context.getString(R.string.unlimited);
    	
    	} else {
    		// Shown as remaining over maximum, for example "2/5".
    		return arg.remain + "/" + arg.max;
    	}
    }
    
    /**
     * 文字列の表示用フォーマット
     * nullまたは空文字を" - "に置換するだけ
     * @param arg 文字列
     * @return 表示用に置換された文字列
     */
    public static String getUITextString(String arg) {
        return StringUtil.isEmpty(arg) ? " - " : arg;
    }

}
