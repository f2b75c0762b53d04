package net.calmera.bookend.sdk.api.data;

/**
 * A sales entry linked to contents.
 */
public class SalesInfo {
	public int version = 1;
	public String id;
	public String title;
	public int type;
	public String sales_url;
	public String icon_url;
}
