/*
 * Calls the GetContents server API and turns its XML reply into typed records. exec builds request
 * parameters from a Param and sends them through BookendServerRequest.
 * BookendServerResponse.getResponseListRecursive then flattens the reply into groups of name/value
 * pairs. getResponse sorts each group into a new-content, updated-content, license or sales
 * record, or into the top-level offset, total, status and lastSyncDate fields. The status check
 * runs only after the whole reply is parsed and logged, so a failed call still leaves a log of
 * what came back.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.IOException;
import java.util.ArrayList;

import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.BookendServerResponse;
import net.calmera.bookend.sdk.server.api.data.Sales;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetContents {
	/**
	 * Passed both to BookendServerRequest.exec and to ApiErrorException, so the request and any
	 * error carry the same API name.
	 */
	private static final String apiName = "GetContents";

	/**
	 * Order matters: parameters are built and logged, the request is sent, the reply is parsed and
	 * logged, and only then is the status checked. XML or I/O problems surface as their own
	 * exceptions and a non-success status as ApiErrorException. A number field that arrives as
	 * non-numeric text surfaces as an unchecked NumberFormatException from Integer.parseInt.
	 */
	public static Response exec(Param p, int environment, NetworkSetting net)
			throws IOException, XmlPullParserException, ApiErrorException,
			HttpErrorException {

		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, net,
				param);
		Response response = getResponse(request);
		Logput.d(response.toString());
		checkStatus(response);
		return response;
	}

	/**
	 * Adds a pair only for fields that are set: strings must pass StringUtil.isNotEmpty and boxed
	 * values must be non-null, so an unset field is left out of the request rather than sent
	 * blank. p itself must not be null. For example, dataMax=50, offset=100 and compress=true with
	 * no strings set yield DataMax=50, Offset=100, Compress=true, in the order of the checks
	 * below.
	 */
	private static ArrayList<NameValuePair> getParam(Param p) {
		ArrayList<NameValuePair> paramlist = new ArrayList<>();

		if (StringUtil.isNotEmpty(p.libraryID)) {
			paramlist.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			paramlist.add(new NameValuePair("AccessCode", p.accessCode));
		}
		if (StringUtil.isNotEmpty(p.userID)) {
			paramlist.add(new NameValuePair("UserID", p.userID));
		}
		if (StringUtil.isNotEmpty(p.lastSyncDate)) {
			paramlist.add(new NameValuePair("LastSyncDate", p.lastSyncDate));
		}
		if (p.dataMax != null) {
			paramlist.add(new NameValuePair("DataMax", String.valueOf(p.dataMax)));
		}
		if (p.offset != null) {
			paramlist.add(new NameValuePair("Offset", String.valueOf(p.offset)));
		}
		if (p.compress != null) {
			// Boolean.toString gives the lowercase text true or false.
			paramlist.add(new NameValuePair("Compress", Boolean.toString(p.compress)));
		}

		return paramlist;
	}

	/**
	 * Each inner list from the recursive walk holds the pairs of one XML group. The first pair
	 * whose name starts with a record prefix turns the whole group into one record, and the break
	 * then stops the scan, so each group yields at most one record.
	 */
	private static Response getResponse(HttpRequest request) throws IOException,
			XmlPullParserException {
		XmlPullParser xpp = request.getXmlPullParser();
		// Moves the parser off its initial position before the recursive walk reads the reply.
		xpp.next();

		ArrayList<ArrayList<NameValuePair>> listlist = new ArrayList<>();
		BookendServerResponse.getResponseListRecursive(xpp, listlist, "");

		Response r = new Response();

		for (int i = 0; i < listlist.size(); i++) {
			ArrayList<NameValuePair> list = listlist.get(i);
			for (NameValuePair np : list) {
				String name = np.getName();
				String value = np.getValue();

				// Record lists are created lazily, so a reply with no groups of a kind leaves that
				// list null and callers must check for null rather than empty. The whole group,
				// not just this pair, goes to the record parser, and break stops the scan so the
				// same group is not added twice.
				if (name.startsWith("ContentsNew")) {
					if (r.contentsNewList == null) {
						r.contentsNewList = new ArrayList<>();
					}
					ContentsNew contents = getContentsNewFromNameValueList(list);
					r.contentsNewList.add(contents);
					break;
				} else if (name.startsWith("ContentsUpdate")) {
					if (r.contentsUpdateList == null) {
						r.contentsUpdateList = new ArrayList<>();
					}
					ContentsUpdate contents = getContentsUpdateFromNameValueList(list);
					r.contentsUpdateList.add(contents);
					break;
				} else if (name.startsWith("License")) {
					if (r.licenseList == null) {
						r.licenseList = new ArrayList<>();
					}
					License license = getLicenseFromNameValueList(list);
					r.licenseList.add(license);
					break;
				} else if (name.startsWith("Sales")) {
					if (r.salesList == null) {
						r.salesList = new ArrayList<>();
					}
					Sales s = Sales.createFromNameValueList(list);
					r.salesList.add(s);
					break;
				} else if (name.equals("Offset")) {
					r.offset = Integer.parseInt(value);
				} else if (name.equals("Total")) {
					r.total = Integer.parseInt(value);
				} else if (name.equals("Status")) {
					r.status = Integer.parseInt(value);
				} else if (name.equals("StatusDescription")) {
					r.statusDescription = value;
				} else if (name.equals("LastSyncDate")) {
					r.lastSyncDate = value;
				}
			}
		}

		return r;
	}

	/**
	 * Matches names after StringUtil.removeParentTagName, unlike the raw prefix test in
	 * getResponse. Unknown names are ignored and a repeated name overwrites the earlier value.
	 * SalesID is the only name that accumulates: each occurrence is appended to salesIDList, which
	 * stays null if none appear.
	 */
	private static ContentsNew getContentsNewFromNameValueList(ArrayList<NameValuePair> list) {
		ContentsNew c = new ContentsNew();
		for (NameValuePair np : list) {
			String name = StringUtil.removeParentTagName(np.getName());
			String value = np.getValue();

			if (name.equals("DownloadID")) {
				c.downloadID = value;
			} else if (name.equals("ContentsID")) {
				c.contentsID = value;
			} else if (name.equals("FileType")) {
				// Integer.parseInt throws NumberFormatException on empty or non-numeric text,
				// which aborts the whole parse.
				c.fileType = Integer.parseInt(value);
			} else if (name.equals("Product")) {
				// Boolean.valueOf yields true only for the text true in any letter case; any other
				// text, including an empty value, gives false.
				c.product = Boolean.valueOf(value);
			} else if (name.equals("Title")) {
				c.title = value;
			} else if (name.equals("Author")) {
				c.author = value;
			} else if (name.equals("Keywords")) {
				c.keywords = value;
			} else if (name.equals("DistributorName")) {
				c.distributorName = value;
			} else if (name.equals("DistributorURL")) {
				c.distributorURL = value;
			} else if (name.equals("FileSize")) {
				c.fileSize = Integer.parseInt(value);
			} else if (name.equals("OriginalFileName")) {
				c.originalFileName = value;
			} else if (name.equals("PageCount")) {
				c.pageCount = Integer.parseInt(value);
			} else if (name.equals("CRC32")) {
				c.crc32 = value;
			} else if (name.equals("DownloadDate")) {
				c.downloadDate = value;
			} else if (name.equals("LastAccessDate")) {
				c.lastAccessDate = value;
			} else if (name.equals("LastModify")) {
				c.lastModify = value;
			} else if (name.equals("LabelID")) {
				c.labelID = value;
			} else if (name.equals("NavigateMessage")) {
				c.navigateMessage = value;
			} else if (name.equals("NavigateUrl")) {
				c.navigateURL = value;
			} else if (name.equals("SalesID")) {
				if (c.salesIDList == null) {
					c.salesIDList = new ArrayList<>();
				}
				c.salesIDList.add(value);
			} else if (name.equals("ContentsURL")) {
				c.contentsURL = value;
			} else if (name.equals("ThumbURL")) {
				c.thumbURL = value;
			} else if (name.equals("ViewerType")) {
				c.viewerType = value;
			} else if (name.equals("Annotation")) {
				c.annotation = Integer.parseInt(value);
			}
		}
		return c;
	}

	/**
	 * Same matching rules as getContentsNewFromNameValueList, but this reads DeleteFlag and has no
	 * FileSize, OriginalFileName, PageCount, CRC32 or DownloadDate. Those names are ignored here
	 * even if the server sends them.
	 */
	private static ContentsUpdate getContentsUpdateFromNameValueList(ArrayList<NameValuePair> list) {
		ContentsUpdate c = new ContentsUpdate();
		for (NameValuePair np : list) {
			String name = StringUtil.removeParentTagName(np.getName());
			String value = np.getValue();

			if (name.equals("DownloadID")) {
				c.downloadID = value;
			} else if (name.equals("ContentsID")) {
				c.contentsID = value;
			} else if (name.equals("FileType")) {
				c.fileType = Integer.parseInt(value);
			} else if (name.equals("Product")) {
				c.product = Boolean.valueOf(value);
			} else if (name.equals("Title")) {
				c.title = value;
			} else if (name.equals("Author")) {
				c.author = value;
			} else if (name.equals("Keywords")) {
				c.keywords = value;
			} else if (name.equals("DistributorName")) {
				c.distributorName = value;
			} else if (name.equals("DistributorURL")) {
				c.distributorURL = value;
			} else if (name.equals("LastAccessDate")) {
				c.lastAccessDate = value;
			} else if (name.equals("LastModify")) {
				c.lastModify = value;
			} else if (name.equals("DeleteFlag")) {
				// A group without DeleteFlag leaves the field null, while any text other than true
				// becomes false.
				c.deleteFlag = Boolean.valueOf(value);
			} else if (name.equals("LabelID")) {
				c.labelID = value;
			} else if (name.equals("NavigateMessage")) {
				c.navigateMessage = value;
			} else if (name.equals("NavigateUrl")) {
				c.navigateURL = value;
			} else if (name.equals("SalesID")) {
				if (c.salesIDList == null) {
					c.salesIDList = new ArrayList<>();
				}
				c.salesIDList.add(value);
			} else if (name.equals("ContentsURL")) {
				c.contentsURL = value;
			} else if (name.equals("ThumbURL")) {
				c.thumbURL = value;
			} else if (name.equals("ViewerType")) {
				c.viewerType = value;
			} else if (name.equals("Annotation")) {
				c.annotation = Integer.parseInt(value);
			}
		}
		return c;
	}

	/**
	 * Builds one License from a group. SharedDevice, Browse and Print go through
	 * CountData.parseString, DecryptFileAllow becomes a Boolean, and all other values are kept as
	 * text.
	 */
	private static License getLicenseFromNameValueList(ArrayList<NameValuePair> list) {
		License license = new License();
		for (NameValuePair np : list) {
			String name = StringUtil.removeParentTagName(np.getName());
			String value = np.getValue();

			if (name.equals("Key")) {
				license.key = value;
			} else if (name.equals("DownloadID")) {
				license.downloadID = value;
			} else if (name.equals("SharedDevice")) {
				license.sharedDevice = CountData.parseString(value);
			} else if (name.equals("Browse")) {
				license.browse = CountData.parseString(value);
			} else if (name.equals("Print")) {
				license.print = CountData.parseString(value);
			} else if (name.equals("InvalidPlatform")) {
				license.invalidPlatform = value;
			} else if (name.equals("ExpiryDate")) {
				license.expiryDate = value;
			} else if (name.equals("DecryptFileAllow")) {
				license.decryptFileAllow = Boolean.valueOf(value);
			} else if (name.equals("DecryptFileEmbedData")) {
				// The wire name DecryptFileEmbedData fills the field decryptEmbedData.
				license.decryptEmbedData = value;
			}
		}
		return license;
	}

	/**
	 * Both 11000 and 11001 count as success. Any other code throws with the server's code and
	 * description; a reply without a Status fails as status 0.
	 */
	private static void checkStatus(Response response) throws ApiErrorException {
		if (response.status == null || (response.status != 11000 && response.status != 11001)) {
			// The ternary keeps a null status from being unboxed, so the exception reports 0
			// instead.
			throw new ApiErrorException(apiName, (response.status != null) ? response.status : 0, response.statusDescription);
		}
	}

	/**
	 * Every field is optional; getParam leaves null or empty values out of the request.
	 */
	public static class Param {
		public String libraryID;
		public String accessCode;
		public String userID;
		public String lastSyncDate;
		public Integer dataMax;
		public Integer offset;
		public Boolean compress;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode="
					+ accessCode + ", userID=" + userID + ", lastSyncDate="
					+ lastSyncDate + ", dataMax=" + dataMax + ", offset="
					+ offset + ", compress=" + compress + "]";
		}
	}

	/**
	 * Fields stay null when their names are absent from the group.
	 */
	public static class License {
		public String key;
		public String downloadID;
		public CountData sharedDevice;
		public CountData browse;
		public CountData print;
		public String invalidPlatform;
		public String expiryDate;
		public Boolean decryptFileAllow;
		public String decryptEmbedData;

		@Override
		public String toString() {
			return "License [key=" + key + ", downloadID=" + downloadID
					+ ", sharedDevice=" + sharedDevice + ", browse=" + browse
					+ ", print=" + print + ", invalidPlatform=" + invalidPlatform
					+ ", expiryDate=" + expiryDate + ", decryptFileAllow="
					+ decryptFileAllow + ", decryptEmbedData=" + decryptEmbedData + "]";
		}
	}

	public static class ContentsNew {
		public String downloadID;
		public String contentsID;
		public Integer fileType;
		public Boolean product;
		public String title;
		public String author;
		public String keywords;
		public String distributorName;
		public String distributorURL;
		public Integer fileSize;
		public String crc32;
		public String originalFileName;
		public Integer pageCount;
		public String downloadDate;
		public String lastAccessDate;
		public String lastModify;
		public String labelID;
		public String navigateMessage;
		public String navigateURL;
		/**
		 * Null until the first SalesID arrives; then holds every SalesID in arrival order.
		 */
		public ArrayList<String> salesIDList;
		public String contentsURL;
		public String thumbURL;
		public String viewerType;
		public Integer annotation;

		@Override
		public String toString() {
			return "ContentsNew{" +
					"downloadID='" + downloadID + '\'' +
					", contentsID='" + contentsID + '\'' +
					", fileType=" + fileType +
					", product=" + product +
					", title='" + title + '\'' +
					", author='" + author + '\'' +
					", keywords='" + keywords + '\'' +
					", distributorName='" + distributorName + '\'' +
					", distributorURL='" + distributorURL + '\'' +
					", fileSize=" + fileSize +
					", crc32='" + crc32 + '\'' +
					", originalFileName='" + originalFileName + '\'' +
					", pageCount=" + pageCount +
					", downloadDate='" + downloadDate + '\'' +
					", lastAccessDate='" + lastAccessDate + '\'' +
					", lastModify='" + lastModify + '\'' +
					", labelID='" + labelID + '\'' +
					", navigateMessage='" + navigateMessage + '\'' +
					", navigateURL='" + navigateURL + '\'' +
					", salesIDList=" + salesIDList +
					", contentsURL='" + contentsURL + '\'' +
					", thumbURL='" + thumbURL + '\'' +
					", viewerType='" + viewerType + '\'' +
					", annotation=" + annotation +
					'}';
		}
	}

	public static class ContentsUpdate {
		public String downloadID;
		public String contentsID;
		public Integer fileType;
		public Boolean product;
		public String title;
		public String author;
		public String keywords;
		public String distributorName;
		public String distributorURL;
		public String lastAccessDate;
		public String lastModify;
		public Boolean deleteFlag;
		public String labelID;
		public String navigateMessage;
		public String navigateURL;
		public ArrayList<String> salesIDList;
		public String contentsURL;
		public String thumbURL;
		public String viewerType;
		public Integer annotation;

		@Override
		public String toString() {
			return "ContentsUpdate{" +
					"downloadID='" + downloadID + '\'' +
					", contentsID='" + contentsID + '\'' +
					", fileType=" + fileType +
					", product=" + product +
					", title='" + title + '\'' +
					", author='" + author + '\'' +
					", keywords='" + keywords + '\'' +
					", distributorName='" + distributorName + '\'' +
					", distributorURL='" + distributorURL + '\'' +
					", lastAccessDate='" + lastAccessDate + '\'' +
					", lastModify='" + lastModify + '\'' +
					", deleteFlag=" + deleteFlag +
					", labelID='" + labelID + '\'' +
					", navigateMessage='" + navigateMessage + '\'' +
					", navigateURL='" + navigateURL + '\'' +
					", salesIDList=" + salesIDList +
					", contentsURL='" + contentsURL + '\'' +
					", thumbURL='" + thumbURL + '\'' +
					", viewerType='" + viewerType + '\'' +
					", annotation=" + annotation +
					'}';
		}
	}

	/**
	 * Record lists are null, not empty, when the reply has no groups of that kind; offset, total
	 * and lastSyncDate come from top-level pairs.
	 */
	public static class Response {
		public Integer status;
		public String statusDescription;
		public Integer offset;
		public Integer total;
		public String lastSyncDate;
		public ArrayList<ContentsNew> contentsNewList;
		public ArrayList<ContentsUpdate> contentsUpdateList;
		public ArrayList<License> licenseList;
		public ArrayList<Sales> salesList;

		@Override
		public String toString() {
			return "Response{" +
					"status=" + status +
					", statusDescription='" + statusDescription + '\'' +
					", offset=" + offset +
					", total=" + total +
					", lastSyncDate='" + lastSyncDate + '\'' +
					", contentsNewList=" + contentsNewList +
					", contentsUpdateList=" + contentsUpdateList +
					", licenseList=" + licenseList +
					", salesList=" + salesList +
					'}';
		}
	}
}
