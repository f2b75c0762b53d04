package net.calmera.bookend.sdk.api.param;

/**
 * edit_type EDIT_TYPE_SET_VIEW_DATE stores view_date on the message message_id.
 */
public class EditAppMessageParam {
	/** APIバージョン */
	public int version = 1;
	/** 編集種別：既読日時を設定 */
	public final static int EDIT_TYPE_SET_VIEW_DATE = 1;
	/** 編集種別 */
	public int edit_type;
	/** メッセージID */
	public String message_id;
	/** 既読日時 */
	public String view_date;
}
