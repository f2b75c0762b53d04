package net.calmera.bookend.sdk.api.data;

/**
 * Progress of a cloud library sync: records processed so far out of the total.
 */
public class SyncDataInfo {
	public int version = 1;
	public int processed_data_num;
	public int total_data_num;

	public SyncDataInfo(int processed_data_num, int total_data_num) {
		this.processed_data_num = processed_data_num;
		this.total_data_num = total_data_num;
	}
}
