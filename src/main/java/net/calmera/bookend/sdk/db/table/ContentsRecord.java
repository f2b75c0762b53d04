/*
 * Holds one contents row in memory and converts it both ways: from(Cursor) fills every field from
 * a query row, and values() turns the fields back into ContentValues for a write. A new column
 * therefore needs a field, a line in each of these two methods and any accessor it calls for.
 * Licence counts go in and out as CountData built from a max and remain column pair, and the step
 * helper moves only the remaining half. Nullable Integer and Boolean fields keep a NULL column
 * apart from 0 or false.
 */
package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.db.ColumnName;
import net.calmera.bookend.sdk.util.Util;

/**
 * One row of the contents table. type, file_size and viewer_type are TEXT columns, read as int
 * through the ...ByInt getters (0 when empty or not a number). The three licence counts are pairs
 * of columns, maximum (_m) and remaining (_d); a count the server never sent reads as unlimited.
 */
public class ContentsRecord {
	private String contents_id;
	private String download_id;
	private String title;
	private String author;
	private String keywords;
	private String distributor_name;
	private String distributor_url;
	private String file_path;
	private String encryption_key;
	private String contents_dl_url;
	private String thumb_path;
	private String thumb_dl_url;
	private String download_date;
	private String last_access_date;
	private String expiry_date;
	private String invalid_platform;
	private String file_size;
	private String original_file_name;
	private Integer page_count;
	private String last_modify;
	/**
	 * Each licence count is a pair, _m the maximum and _d what remains; Integer rather than int,
	 * so a NULL column stays null, which count() reads as unlimited.
	 */
	private Integer shared_device_m;
	private Integer shared_device_d;
	private Integer browse_m;
	private Integer browse_d;
	private Integer print_m;
	private Integer print_d;
	private String type;
	private String owner_password;
	private String crc32;
	private Integer main_view;
	/**
	 * Boolean rather than boolean: a record built in code holds null until setDeleteFlag is
	 * called.
	 */
	private Boolean delete_flag;
	private String viewer_type;
	/**
	 * Nullable: getAnnotation reads null as 0, and values() leaves the column out while it is
	 * null.
	 */
	private Integer annotation;

	public String getContents_id() { return contents_id; }
	public void setContents_id(String v) { contents_id = v; }
	public String getDownload_id() { return download_id; }
	public void setDownload_id(String v) { download_id = v; }
	public String getTitle() { return title; }
	public void setTitle(String v) { title = v; }
	public String getAuthor() { return author; }
	public void setAuthor(String v) { author = v; }
	public String getKeywords() { return keywords; }
	public void setKeywords(String v) { keywords = v; }
	public String getDistributor_name() { return distributor_name; }
	public void setDistributor_name(String v) { distributor_name = v; }
	public String getDistributor_url() { return distributor_url; }
	public void setDistributor_url(String v) { distributor_url = v; }
	public String getFile_path() { return file_path; }
	public void setFile_path(String v) { file_path = v; }
	public String getEncryption_key() { return encryption_key; }
	public void setEncryption_key(String v) { encryption_key = v; }
	public String getContents_dl_url() { return contents_dl_url; }
	public void setContents_dl_url(String v) { contents_dl_url = v; }
	public String getThumb_path() { return thumb_path; }
	public void setThumb_path(String v) { thumb_path = v; }
	public String getThumb_dl_url() { return thumb_dl_url; }
	public void setThumb_dl_url(String v) { thumb_dl_url = v; }
	public String getDownload_date() { return download_date; }
	public void setDownload_date(String v) { download_date = v; }
	public String getLast_access_date() { return last_access_date; }
	public void setLast_access_date(String v) { last_access_date = v; }
	public String getExpiry_date() { return expiry_date; }
	public void setExpiry_date(String v) { expiry_date = v; }
	public String getInvalid_platform() { return invalid_platform; }
	public void setInvalid_platform(String v) { invalid_platform = v; }
	public void setOriginal_file_name(String v) { original_file_name = v; }
	/**
	 * page_count is written by values() and filled by from(), but there is no getter for it here.
	 */
	public void setPage_count(Integer v) { page_count = v; }
	public String getLast_modify() { return last_modify; }
	public void setLast_modify(String v) { last_modify = v; }
	public String getOwner_password() { return owner_password; }
	public void setOwner_password(String v) { owner_password = v; }
	public void setCrc32(String v) { crc32 = v; }
	/**
	 * Takes int and boxes it, so main_view cannot be set back to null through this setter.
	 */
	public void setMain_view(int v) { main_view = v; }
	/** Never null for a row read from the table: the column is NOT NULL. */
	public Boolean getDeleteFlag() { return delete_flag; }
	public void setDeleteFlag(Boolean v) { delete_flag = v; }
	public int getAnnotation() { return annotation == null ? 0 : annotation; }
	public void setAnnotation(Integer v) { annotation = v; }

	public void setType(String v) { type = v; }
	/**
	 * setTypeByInt(22) stores "22" and getTypeByInt() gives 22 back; setTypeByInt(null) stores
	 * null, which reads back as 0.
	 */
	public void setTypeByInt(Integer v) { type = v == null ? null : String.valueOf(v); }
	public int getTypeByInt() { return Util.parseIntIgnoreException(type, 0); }
	public void setFileSize(String v) { file_size = v; }
	/**
	 * Overload for a numeric size: 1048576 is stored as the text "1048576", and getFileSizeByInt
	 * parses it back.
	 */
	public void setFileSize(Integer v) { file_size = v == null ? null : String.valueOf(v); }
	public int getFileSizeByInt() { return Util.parseIntIgnoreException(file_size, 0); }
	public void setViewerType(String v) { viewer_type = v; }
	public int getViewerTypeByInt() { return Util.parseIntIgnoreException(viewer_type, 0); }

	/**
	 * Builds a new CountData on each call; a change to it reaches this record only by passing it
	 * to setSharedDevice.
	 */
	public CountData getSharedDevice() { return count(shared_device_m, shared_device_d); }
	/**
	 * v must not be null; both columns are taken from it together, so max and remain stay paired.
	 */
	public void setSharedDevice(CountData v) { shared_device_m = v.getMaxCount(); shared_device_d = v.getRemainingCount(); }
	public CountData getBrowse() { return count(browse_m, browse_d); }
	public void setBrowse(CountData v) { browse_m = v.getMaxCount(); browse_d = v.getRemainingCount(); }
	public CountData getPrint() { return count(print_m, print_d); }
	public void setPrint(CountData v) { print_m = v.getMaxCount(); print_d = v.getRemainingCount(); }

	/** One view used; an unlimited count stays unlimited. */
	public void decrementBrowse(int n) { browse_d = step(browse_m, browse_d, -n); }
	/** One device slot taken (first download of a cloud content). */
	public void decrementSharedDevice(int n) { shared_device_d = step(shared_device_m, shared_device_d, -n); }
	/** One device slot given back (content removed from this device). */
	public void incrementSharedDevice(int n) { shared_device_d = step(shared_device_m, shared_device_d, n); }

	/**
	 * Fills each missing half with CountData.UNLIMITED, so a pair with one value set still gives a
	 * CountData; with max 5 and remain null, the remain reads as unlimited.
	 */
	private static CountData count(Integer max, Integer remain) {
		return new CountData(max == null ? CountData.UNLIMITED : max, remain == null ? CountData.UNLIMITED : remain);
	}

	/**
	 * Leaves remain as it is when count() reports the pair unlimited, else adds n to it, n being
	 * negative for the decrement methods; browse 5 with 3 left and decrementBrowse(1) stores 2.
	 */
	private static Integer step(Integer max, Integer remain, int n) {
		if (count(max, remain).isUnlimited()) return remain;
		return (remain == null ? 0 : remain) + n;
	}

	/**
	 * Puts every field except annotation under its column name through TableUtil.put, so a field
	 * left out here is never saved.
	 */
	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.CONTENTS_ID, contents_id);
		TableUtil.put(v, ColumnName.DOWNLOAD_ID, download_id);
		TableUtil.put(v, ColumnName.TITLE, title);
		TableUtil.put(v, ColumnName.AUTHOR, author);
		TableUtil.put(v, ColumnName.KEYWORDS, keywords);
		TableUtil.put(v, ColumnName.DISTRIBUTOR_NAME, distributor_name);
		TableUtil.put(v, ColumnName.DISTRIBUTOR_URL, distributor_url);
		TableUtil.put(v, ColumnName.FILE_PATH, file_path);
		TableUtil.put(v, ColumnName.ENCRYPTION_KEY, encryption_key);
		TableUtil.put(v, ColumnName.CONTENTS_DL_URL, contents_dl_url);
		TableUtil.put(v, ColumnName.THUMB_PATH, thumb_path);
		TableUtil.put(v, ColumnName.THUMB_DL_URL, thumb_dl_url);
		TableUtil.put(v, ColumnName.DOWNLOAD_DATE, download_date);
		TableUtil.put(v, ColumnName.LAST_ACCESS_DATE, last_access_date);
		TableUtil.put(v, ColumnName.EXPIRY_DATE, expiry_date);
		TableUtil.put(v, ColumnName.INVALID_PLATFORM, invalid_platform);
		TableUtil.put(v, ColumnName.FILE_SIZE, file_size);
		TableUtil.put(v, ColumnName.ORIGINAL_FILE_NAME, original_file_name);
		TableUtil.put(v, ColumnName.PAGE_COUNT, page_count);
		TableUtil.put(v, ColumnName.LAST_MODIFY, last_modify);
		// Both halves of each count pair are written, keeping max and remain in step.
		TableUtil.put(v, ColumnName.SHARED_DEVICE_M, shared_device_m);
		TableUtil.put(v, ColumnName.SHARED_DEVICE_D, shared_device_d);
		TableUtil.put(v, ColumnName.BROWSE_M, browse_m);
		TableUtil.put(v, ColumnName.BROWSE_D, browse_d);
		TableUtil.put(v, ColumnName.PRINT_M, print_m);
		TableUtil.put(v, ColumnName.PRINT_D, print_d);
		TableUtil.put(v, ColumnName.TYPE, type);
		TableUtil.put(v, ColumnName.OWNER_PASSWORD, owner_password);
		TableUtil.put(v, ColumnName.CRC32, crc32);
		TableUtil.put(v, ColumnName.MAIN_VIEW, main_view);
		TableUtil.put(v, ColumnName.DELETE_FLAG, delete_flag);
		TableUtil.put(v, ColumnName.VIEWER_TYPE, viewer_type);
		// NULL would override the column's DEFAULT 0.
		if (annotation != null) v.put(ColumnName.ANNOTATION, annotation);
		return v;
	}

	/**
	 * Builds a record from the cursor's row, reading each column through TableUtil by its
	 * ColumnName; the count columns are read as Integer, so NULL stays null and count() then
	 * treats it as unlimited.
	 */
	static ContentsRecord from(Cursor c) {
		ContentsRecord r = new ContentsRecord();
		r.contents_id = TableUtil.str(c, ColumnName.CONTENTS_ID);
		r.download_id = TableUtil.str(c, ColumnName.DOWNLOAD_ID);
		r.title = TableUtil.str(c, ColumnName.TITLE);
		r.author = TableUtil.str(c, ColumnName.AUTHOR);
		r.keywords = TableUtil.str(c, ColumnName.KEYWORDS);
		r.distributor_name = TableUtil.str(c, ColumnName.DISTRIBUTOR_NAME);
		r.distributor_url = TableUtil.str(c, ColumnName.DISTRIBUTOR_URL);
		r.file_path = TableUtil.str(c, ColumnName.FILE_PATH);
		r.encryption_key = TableUtil.str(c, ColumnName.ENCRYPTION_KEY);
		r.contents_dl_url = TableUtil.str(c, ColumnName.CONTENTS_DL_URL);
		r.thumb_path = TableUtil.str(c, ColumnName.THUMB_PATH);
		r.thumb_dl_url = TableUtil.str(c, ColumnName.THUMB_DL_URL);
		r.download_date = TableUtil.str(c, ColumnName.DOWNLOAD_DATE);
		r.last_access_date = TableUtil.str(c, ColumnName.LAST_ACCESS_DATE);
		r.expiry_date = TableUtil.str(c, ColumnName.EXPIRY_DATE);
		r.invalid_platform = TableUtil.str(c, ColumnName.INVALID_PLATFORM);
		r.file_size = TableUtil.str(c, ColumnName.FILE_SIZE);
		r.original_file_name = TableUtil.str(c, ColumnName.ORIGINAL_FILE_NAME);
		// page_count and main_view are Integer as well, so a NULL survives a read and a later
		// write through values().
		r.page_count = TableUtil.integer(c, ColumnName.PAGE_COUNT);
		r.last_modify = TableUtil.str(c, ColumnName.LAST_MODIFY);
		r.shared_device_m = TableUtil.integer(c, ColumnName.SHARED_DEVICE_M);
		r.shared_device_d = TableUtil.integer(c, ColumnName.SHARED_DEVICE_D);
		r.browse_m = TableUtil.integer(c, ColumnName.BROWSE_M);
		r.browse_d = TableUtil.integer(c, ColumnName.BROWSE_D);
		r.print_m = TableUtil.integer(c, ColumnName.PRINT_M);
		r.print_d = TableUtil.integer(c, ColumnName.PRINT_D);
		r.type = TableUtil.str(c, ColumnName.TYPE);
		r.owner_password = TableUtil.str(c, ColumnName.OWNER_PASSWORD);
		r.crc32 = TableUtil.str(c, ColumnName.CRC32);
		r.main_view = TableUtil.integer(c, ColumnName.MAIN_VIEW);
		r.delete_flag = TableUtil.bool(c, ColumnName.DELETE_FLAG);
		r.viewer_type = TableUtil.str(c, ColumnName.VIEWER_TYPE);
		r.annotation = TableUtil.integer(c, ColumnName.ANNOTATION);
		return r;
	}
}
