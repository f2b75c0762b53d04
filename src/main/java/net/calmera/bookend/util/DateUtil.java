/*
 * Converts date strings of the form "yyyy-MM-dd HH:mm:ss" from UTC into the device's default time
 * zone and spots "unlimited" dates. Only the year prefix is read by isUnlimitedDate. utcToLocal
 * delegates the parsing and offset shift to toLocalDate. It then formats the shifted Date with the
 * caller's pattern.
 */
package net.calmera.bookend.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.calmera.bookend.sdk.util.StringUtil;

/**
 * @brief 日付計算クラス
 */
public class DateUtil {
	/**
	 * Fixed input pattern used by toLocalDate; the format argument of utcToLocal changes only the
	 * output.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * 変則的な無期限判定
     */
    public static boolean isUnlimitedDate(String dateStr) {
        // dateStr must be non-null because trim is called on it before any check.
        dateStr = dateStr.trim();
     
        //日付の開始(年)を取得
        int firstIndex = dateStr.indexOf((int) '-');
        if (firstIndex == -1) {
            return false;
        }
        // Text before the first '-' must be a decimal integer or parseInt throws
        // NumberFormatException; e.g. "9999-12-31 00:00:00" gives 9999, so the result is true.
        int year = Integer.parseInt(dateStr.substring(0, firstIndex));
		return (year >= 9000)?true:false;
    }
    
    /**
     * 渡されたUTC時刻をLocaleでの時刻に変更する
     * @param strUTC YYYY-MM-DD HH:MM:SSの形式
     * @return 変換後の時刻
     */
    public static String utcToLocal(String strUTC) {
    	return utcToLocal(strUTC, DATE_PATTERN);
    }
    
    /**
     * 渡されたUTC時刻をLocaleでの時刻に変更する
     * @param strUTC YYYY-MM-DD HH:MM:SSの形式
     * @param format フォーマット
     * @return 変換後の時刻
     */
    public static String utcToLocal(String strUTC, String format) {
		
    	if (StringUtil.isEmpty(strUTC)) return "";

    	// The input is always parsed with DATE_PATTERN here, whatever output format was requested.
    	Date dateUTC = toLocalDate(strUTC, TimeZone.getTimeZone("UTC"));
    	// Text not in the expected pattern is returned as it came.
    	if (dateUTC == null) return strUTC;
		
		// The formatter uses the default time zone, so the shifted instant prints as local
		// wall-clock time.
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		return sdf.format(dateUTC);
    }
    
    /**
     * 指定タイムゾーンからの日付をローカルのタイムゾーンでの日付JavaのDate型へ変換する。
     * @param sDate 変換元の日付文字列 ("yyyy-MM-dd HH:mm:ss"の形式)
     * @param tz 変換元のタイムゾーン
     * @return 変換後のDate
     */
    private static Date toLocalDate(String sDate, TimeZone tz) {
        
        if(sDate == null) return null;
                                                                                                
        TimeZone localTZ = TimeZone.getDefault();
                                                                                                
        // The string is first read as if it were local time; the offset difference below moves it
        // to the instant it has in tz. E.g. local +9h and tz UTC: "2020-01-01 00:00:00" parses to
        // 15:00 UTC the day before; adding 9h gives 00:00 UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        sdf.setTimeZone(localTZ);
        try {
            Date calcDate = sdf.parse(sDate);
            //Timezone補正後のDateオブジェクト作成
            long diff =     (localTZ.getRawOffset()  + (localTZ.inDaylightTime(calcDate) ? localTZ.getDSTSavings():0))
                        -    (     tz.getRawOffset()  + (     tz.inDaylightTime(calcDate) ?      tz.getDSTSavings():0));
            return new Date(calcDate.getTime()+diff);
        } catch (ParseException e) {
            // A parse failure only prints the trace and falls through to return null.
            e.printStackTrace();
        }
        return null;
    }
    
}
