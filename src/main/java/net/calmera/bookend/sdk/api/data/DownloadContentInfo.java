/*
 * Plain public-field record for one downloadable content item, with URLs, descriptive text,
 * numeric limits such as max_shared_device and valid_term, and boolean flags. It has no behaviour,
 * and every field except version starts at Java's default of null, false or 0.
 */
package net.calmera.bookend.sdk.api.data;

public class DownloadContentInfo {
	public int version = 1;
	public String download_id;
	public String auth_key_id;
	public String product_id;
	public String contents_url;
	public String thumb_url;
	public String title;
	public String author;
	public String keywords;
	public String site_host;
	public String distributor_name;
	public String distributor_url;
	public boolean trial;
	public boolean open;
	public boolean temporary;
	public String contents_type;
	public String navigate_url;
	public String navigate_message;
	public int max_shared_device;
	public int number_of_browsing;
	public int number_of_printing;
	public int valid_term;
	public String auth_key;
	public String invalid_platform;
	public String tag;
}
