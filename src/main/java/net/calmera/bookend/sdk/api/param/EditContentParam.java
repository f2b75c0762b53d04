/*
 * Request parameter naming one download by ID and an edit type, meant to be one of the two
 * EDIT_TYPE constants; edit_type is 0 until set, and thumbnail deletion defaults to true.
 */
package net.calmera.bookend.sdk.api.param;

public class EditContentParam {
	/** APIバージョン */
	public int version = 1;
	/** 編集種別：本棚から削除 */
	public final static int EDIT_TYPE_DELETE_FROM_BOOKSHELF = 1;
	/** 編集種別：クラウドライブラリから削除 */
	public final static int EDIT_TYPE_DELETE_FROM_CLOUD_LIBRARY = 2;
	/** 編集ダウンロードID */
	public String download_id;
	/** 編集種別 */
	public int edit_type;
	/** サムネイル画像も削除する場合（本棚から削除のときのみ） */
	public boolean delete_thumbname = true;
	/** コンストラクタ */
	public EditContentParam() {
	}
}
