package net.calmera.bookend.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * 文字列から日付オブジェクトに変換する.
	 * @param date_str
	 * @param format
	 * @param time_zone TimeZone object. If omitted, UTC TimeZone will be used.
	 * @return
	 * @throws ParseException
	 */
	public static Date stringToDate(String date_str, String format, TimeZone time_zone) throws ParseException {
		if (date_str == null || format == null) {
			throw new IllegalArgumentException("dateStr and dateFormat must be specified.");
		}

		if (time_zone == null) {
			time_zone = TimeZone.getTimeZone("UTC");
		}

		SimpleDateFormat simple_format = new SimpleDateFormat(format);
		simple_format.setTimeZone(time_zone);
		return simple_format.parse(date_str);
	}

	public static Date stringToDate(String date_str) throws ParseException {
		return stringToDate(date_str, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
	}

	/**
	 * 文字列からCalendarオブジェクトに変換する.
	 * 変換でエラーが起きたときは、ParseExceptionがスローされる.
	 *
	 * @param date_str 日付時刻文字列.
	 * @param format Date format.
	 * @param time_zone TimeZone of "date_str". If omitted, UTC TimeZone will be used.
	 * @param to_time_zone TimeZone of the returned Calendar object. If omitted, UTC TimeZone will be used.
	 * @return
	 * @throws ParseException
	 */
	public static Calendar stringToCalendar(String date_str, String format, TimeZone time_zone, TimeZone to_time_zone) throws ParseException {
		if (date_str == null || format == null) {
			throw new IllegalArgumentException("dateStr and dateFormat must be specified.");
		}

		if (time_zone == null) {
			time_zone = TimeZone.getTimeZone("UTC");
		}

		if (to_time_zone == null) {
			to_time_zone = TimeZone.getTimeZone("UTC");
		}

		Calendar calendar = Calendar.getInstance(to_time_zone);
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		simpleFormat.setTimeZone(time_zone);
		calendar.setTime(simpleFormat.parse(date_str));
		return calendar;
	}

	public static Calendar stringToCalendar(String date_str) throws ParseException {
		return stringToCalendar(date_str, "yyyy-MM-dd HH:mm:ss", null, null);
	}

	/**
	 * 日付オブジェクトから文字列に変換する.
	 * @param date
	 * @param time_zone TimeZone object. If omitted, UTC TimeZone will be used.
	 * @param format
	 * @return
	 */
	public static String dateToString(Date date, TimeZone time_zone, String format) {
		if (date == null || format == null) {
			throw new IllegalArgumentException("date and dateFormat must be specified.");
		}
		if (time_zone == null) {
			time_zone = TimeZone.getTimeZone("UTC");
		}

		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		simpleFormat.setTimeZone(time_zone);
		return simpleFormat.format(date);
	}

	public static String dateToString(Date date) {
		return dateToString(date, TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Calendarオブジェクトから文字列に変換する.
	 * @param calendar
	 * @return
	 */
	public static String calendarToString(Calendar calendar, String format) {
		if (calendar == null || format == null) {
			throw new IllegalArgumentException("date and dateFormat must be specified.");
		}

		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		simpleFormat.setTimeZone(calendar.getTimeZone());
		return simpleFormat.format(calendar.getTime());
	}

	public static String calendarToString(Calendar calendar) {
		return calendarToString(calendar, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 現在日時を取得
	 * @param time_zone TimeZone object. UTC TimeZone will be used, if omitted.
	 * @return
	 */
	public static Calendar getNow(TimeZone time_zone) {
		if (time_zone == null) {
			time_zone = TimeZone.getTimeZone("UTC");
		}
		return Calendar.getInstance(time_zone);
	}

	public static Calendar getNowUTC() {
		return getNow(null);
	}

}
