package net.calmera.bookend.sdk;

/**
 * How the cloud library is shown: the app's own list (0) or a web page (1).
 */
public enum CloudLibraryType {
	DEFAULT(0),
	URL(1);

	private final int value;

	CloudLibraryType(int value) {
		this.value = value;
	}

	/** The type of the value; DEFAULT for a value that names none. */
	public static CloudLibraryType fromValue(int value) {
		for (CloudLibraryType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return DEFAULT;
	}
}
