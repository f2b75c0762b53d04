package net.calmera.bookend.sdk.api.data;

/**
 * Result of a licence check of one content. Each field is 1 when its check passes and 0 when it
 * fails; viewing is allowed only when all are 1.
 */
public class CheckLicenseResult {
	/** ファイル形式がサポートされている */
	public int supported_file_type;
	/** 有効期限内 */
	public int not_expired;
	/** 閲覧回数が残っている */
	public int view_counts;
	/** 閲覧不可プラットフォームでない */
	public int not_invalid_platform;
	/** 共有端末数が残っている */
	public int share_counts;
}
