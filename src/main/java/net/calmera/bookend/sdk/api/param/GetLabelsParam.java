package net.calmera.bookend.sdk.api.param;

/**
 * sort_type 1 orders the labels by name descending, 2 ascending.
 */
public class GetLabelsParam {
	/** APIバージョン */
	public int version = 1;
	/** ソートタイプ */
	public int sort_type;
}
