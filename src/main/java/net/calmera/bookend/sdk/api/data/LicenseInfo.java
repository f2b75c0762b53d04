package net.calmera.bookend.sdk.api.data;

/**
 * Licence of a content. key is the hex key of the content, expiry_date a UTC date (year 9000 and
 * later means unlimited), invalid_platform a list of platforms the content may not be viewed on.
 */
public class LicenseInfo {
	public int version = 1;
	public String expiry_date;
	public CountInfo num_of_view;
	public CountInfo num_of_print;
	public CountInfo num_of_shared;
	public String invalid_platform;
	public String key;
	public boolean dec_file_allow;
	public String dec_file_embed;
}
