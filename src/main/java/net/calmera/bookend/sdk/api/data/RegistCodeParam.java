/*
 * Public-field request record carrying a code and a name, version 1.
 */
package net.calmera.bookend.sdk.api.data;

public class RegistCodeParam {

	public int version = 1;

	public String code;
	public String name;
}
