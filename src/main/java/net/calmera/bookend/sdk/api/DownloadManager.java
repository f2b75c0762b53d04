/*
 * Keeps a process-wide registry of HTTP requests for content and thumbnail downloads, keyed by
 * data type plus download ID, with the ID matched ignoring case.
 */
package net.calmera.bookend.sdk.api;

import java.util.ArrayList;

import net.calmera.bookend.sdk.http.HttpRequest;

public class DownloadManager {

	public static class Data {
		public DataType type;
		public String downloadID;
		public HttpRequest httpRequest;

		@Override
		public String toString() {
			return "Data [type=" + type + ", downloadID=" + downloadID
					+ ", httpRequest=" + httpRequest + "]";
		}
	}

	public enum DataType {
		CONTENT_FILE, THUMBNAIL_FILE,
	}

	private static DownloadManager _this = null;

	private ArrayList<DownloadManager.Data> dataList = new ArrayList<DownloadManager.Data>();

	/**
	 * The single instance is created on the first call and reused afterwards.
	 */
	public static DownloadManager getInstance() {
		if (_this == null) {
			_this = new DownloadManager();
		}
		return _this;
	}

	private DownloadManager() {

	}

	public void addData(DataType type, String downloadID, HttpRequest httpRequest) {
		// Removing first keeps at most one entry per type and ID, so adding "ABC" after "abc"
		// replaces the older request.
		removeData(type, downloadID);
		Data d = new Data();
		d.type = type;
		d.downloadID = downloadID;
		d.httpRequest = httpRequest;
		dataList.add(d);
	}

	public void removeData(DataType type, String downloadID) {
		for (int i = 0; i < dataList.size(); i++) {
			Data d = dataList.get(i);
			if (d.type == type && d.downloadID.compareToIgnoreCase(downloadID) == 0) {
				// Only the first match is removed, which is enough because addData keeps each pair
				// unique.
				dataList.remove(i);
				break;
			}
		}
	}

	public Data getData(DataType type, String downloadID) {
		for (int i = 0; i < dataList.size(); i++) {
			Data d = dataList.get(i);
			if (d.type == type && d.downloadID.compareToIgnoreCase(downloadID) == 0) {
				return dataList.get(i);
			}
		}
		return null;
	}
}
