package net.calmera.bookend.sdk.api.data;

/**
 * A licence count: remaining over maximum. -1 means unlimited.
 */
public class CountInfo {
	public int version = 1;
	public int max;
	public int remain;

	public CountInfo(int max, int remain) {
		this.max = max;
		this.remain = remain;
	}
}
