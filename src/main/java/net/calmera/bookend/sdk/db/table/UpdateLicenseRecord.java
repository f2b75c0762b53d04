package net.calmera.bookend.sdk.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import net.calmera.bookend.sdk.db.ColumnName;

/**
 * A queued UpdateLicense request (made while the server could not be reached), sent at the next
 * cloud library sync. browse is a change of the view count (-1 per view); shared_device false
 * gives a device slot back.
 */
public class UpdateLicenseRecord {
	private String download_id;
	private Boolean shared_device;
	private Integer browse;

	/** Queues a change of the view count of a content. */
	public static UpdateLicenseRecord createUpdateNumberOfBrowse(String download_id, int browse) {
		UpdateLicenseRecord r = new UpdateLicenseRecord();
		r.download_id = download_id;
		r.browse = browse;
		return r;
	}

	/** Queues giving back the device slot of a content removed from the bookshelf. */
	public static UpdateLicenseRecord createDeleteContentFromBookshelf(String download_id) {
		UpdateLicenseRecord r = new UpdateLicenseRecord();
		r.download_id = download_id;
		r.shared_device = false;
		return r;
	}

	public String getDownloadID() { return download_id; }
	public Boolean getSharedDevice() { return shared_device; }
	public Integer getBrowse() { return browse; }

	ContentValues values() {
		ContentValues v = new ContentValues();
		TableUtil.put(v, ColumnName.DOWNLOAD_ID, download_id);
		TableUtil.put(v, ColumnName.SHARED_DEVICE, shared_device);
		TableUtil.put(v, ColumnName.BROWSE, browse);
		return v;
	}

	static UpdateLicenseRecord from(Cursor c) {
		UpdateLicenseRecord r = new UpdateLicenseRecord();
		r.download_id = TableUtil.str(c, ColumnName.DOWNLOAD_ID);
		r.shared_device = TableUtil.bool(c, ColumnName.SHARED_DEVICE);
		r.browse = TableUtil.integer(c, ColumnName.BROWSE);
		return r;
	}

	void addBrowse(Integer earlier) {
		if (earlier != null) browse = (browse == null) ? earlier : browse + earlier;
	}
}
