/*
 * Public-field record describing one stored content item; SendAnnotationDataAsyncTask uses its
 * download_id as the key for saved annotation data.
 */
package net.calmera.bookend.sdk.api.data;

public class ContentInfo {
	public int version = 1;
	public String download_id;
	public String contents_id;
	public String title;
	public String author;
	public int file_size;
	public int file_type;
	public int viewrType;
	public LabelInfo label;
	public LicenseInfo license;
	public String keywords;
	public String distributor_name;
	public String distributor_url;
	public String download_date;
	public String last_access_date;
	public String file_path;
	public String thumb_path;
	public int annotation;
}
