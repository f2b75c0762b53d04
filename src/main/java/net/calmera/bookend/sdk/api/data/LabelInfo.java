package net.calmera.bookend.sdk.api.data;

/**
 * A label of the shelf. The ids "__ALL__" and "__UNLABELED__" are the markers for all and for
 * unlabelled contents.
 */
public class LabelInfo {
	public int version = 1;
	public String id;
	public String name;

	public LabelInfo() {
	}

	public LabelInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
