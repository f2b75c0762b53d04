package net.calmera.bookend.sdk;

/**
 * A licence count (views, prints, shared devices): its maximum and what remains; -1 means unlimited.
 * On the wire it is "max,remaining", or a single number for a count of which all remains.
 */
public class CountData {

	public static final int UNLIMITED = -1;

	private int maxCount;
	private int remainingCount;

	public CountData(int maxCount, int remainingCount) {
		this.maxCount = maxCount;
		this.remainingCount = remainingCount;
	}

	/** Reads "max,remaining" or "max"; null or empty is unlimited. */
	public static CountData parseString(String str) {
		if (str == null || str.trim().length() == 0) {
			return new CountData(UNLIMITED, UNLIMITED);
		}
		String[] parts = str.split(",");
		int max = Integer.parseInt(parts[0].trim());
		int remaining = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : max;
		return new CountData(max, remaining);
	}

	public int getMaxCount() {
		return maxCount;
	}

	public int getRemainingCount() {
		return remainingCount;
	}

	public void setRemainingCount(int remainingCount) {
		this.remainingCount = remainingCount;
	}

	public boolean isUnlimited() {
		return maxCount == UNLIMITED;
	}

	@Override
	public String toString() {
		return maxCount + "," + remainingCount;
	}
}
