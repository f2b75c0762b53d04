/*
 * Pairs a numeric setting code with an optional string value.
 */
package net.calmera.bookend.sdk.api.data;

public class Setting {

	public int version = 1;

	public int code;
	public String value;

	public Setting(int code) {
		super();
		this.code = code;
	}

	public Setting(int code, String value) {
		super();
		this.code = code;
		this.value = value;
	}

	/**
	 * "42" gives 42 and null gives null; non-numeric text throws NumberFormatException.
	 */
	public Integer getValueByInt() {
		if (value == null)
			return null;
		return Integer.parseInt(value);
	}
}
