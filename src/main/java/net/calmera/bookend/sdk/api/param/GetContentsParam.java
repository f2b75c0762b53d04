/*
 * Request parameter for listing contents: a filter type, a sort type, optional label IDs, and a
 * page given by a start index and a count. The MIN and MAX constants bound each code range, filter
 * 0 to 2 and sort 1 to 6, so a value v can be checked with MIN <= v && v <= MAX. Until assigned,
 * filter_type is 0, which means no filter, while sort_type is also 0, outside the sort range.
 */
package net.calmera.bookend.sdk.api.param;

import java.util.List;

public class GetContentsParam {
	/** APIバージョン */
	public int version = 1;
	/** フィルタタイプ：なし */
	public final static int FILTER_TYPE_NONE = 0;
	/** フィルタタイプ：ダウンロード済みのみ */
	public final static int FILTER_TYPE_DOWNLOADED_ONLY = 1;
	/** フィルタタイプ：未ダウンロードのみ */
	public final static int FILTER_TYPE_NOT_DOWNLOADED_ONLY = 2;
	/** フィルタタイプ：最小値 */
	public final static int FILTER_TYPE_MIN = FILTER_TYPE_NONE;
	/** フィルタタイプ：最大値 */
	public final static int FILTER_TYPE_MAX = FILTER_TYPE_NOT_DOWNLOADED_ONLY;
	/** フィルタタイプ */
	public int filter_type;
	/** ソートタイプ：ダウンロード日時降順 */
	public final static int SORT_TYPE_DOWNLOAD_DATE_DESCENDANT = 1;
	/** ソートタイプ：ダウンロード日時昇順 */
	public final static int SORT_TYPE_DOWNLOAD_DATE_ASCENDANT = 2;
	/** ソートタイプ：タイトル降順 */
	public final static int SORT_TYPE_TITLE_DESCENDANT = 3;
	/** ソートタイプ：タイトル昇順 */
	public final static int SORT_TYPE_TITLE_ASCENDANT = 4;
	/** ソートタイプ：作者降順 */
	public final static int SORT_TYPE_AUTHOR_DESCENDANT = 5;
	/** ソートタイプ：作者昇順 */
	public final static int SORT_TYPE_AUTHOR_ASCENDANT = 6;
	/** ソートタイプ：最小値 */
	public final static int SORT_TYPE_MIN = SORT_TYPE_DOWNLOAD_DATE_DESCENDANT;
	/** ソートタイプ：最大値 */
	public final static int SORT_TYPE_MAX = SORT_TYPE_AUTHOR_ASCENDANT;
	/** ソートタイプ */
	public int sort_type;
	/** 絞り込みを行うラベルID */
	public List<String> label_ids;
	/** 取得するコンテンツ件数のサイズ */
	public int size;
	/** 取得する先頭コンテンツのインデックス */
	public int index;
	/** コンストラクタ */
	public GetContentsParam() {
	}
}
