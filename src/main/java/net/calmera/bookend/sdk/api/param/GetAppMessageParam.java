package net.calmera.bookend.sdk.api.param;

/**
 * filter_type 1 returns only unread messages. sort_type 1 and 2 order by notice date, newest or
 * oldest first. created_after, when set, returns only messages stored after that date.
 */
public class GetAppMessageParam {
	/** APIバージョン */
	public int version = 1;
	/** フィルタタイプ */
	public int filter_type;
	/** ソートタイプ */
	public int sort_type;
	/** この日時以降に作成されたメッセージのみ */
	public String created_after;
}
