package net.calmera.bookend.sdk.db.table;

/**
 * A link of one content (download_id) to one sales entry.
 */
public class RefContentsSalesRecord {
	final String download_id;
	final String sales_id;

	public RefContentsSalesRecord(String download_id, String sales_id) {
		this.download_id = download_id;
		this.sales_id = sales_id;
	}
}
