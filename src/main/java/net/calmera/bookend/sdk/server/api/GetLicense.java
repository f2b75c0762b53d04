/*
 * Requests the licence for one download and maps the flat XML reply into a Response. exec builds
 * parameters from Param and sends them with BookendServerRequest. getResponse reads the reply as a
 * tag-to-value map, then checkStatus runs. For any status but 19000 it throws
 * GetLicenseApiErrorException carrying the whole parsed Response. Count tags go through
 * CountData.parseString and DeleteFlag through Boolean.valueOf, each only when the tag is present.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.BookendServerResponse;
import net.calmera.bookend.sdk.server.api.exception.GetLicenseApiErrorException;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Client for the GetLicense server API: the licence of one download (key, counts, expiry).
 */
public class GetLicense {
	private static final String apiName = "GetLicense";

	/**
	 * Only 19000 counts as success. Any other status throws GetLicenseApiErrorException carrying
	 * the parsed reply (19001/19016: a new revision with NewContentsID; 19015: app too old).
	 */
	public static Response exec(Param p, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(request);
		Logput.d(response.toString());
		checkStatus(response);
		return response;
	}

	/**
	 * Optional fields are sent only when set; for example, a null checkViewer omits CheckViewer
	 * entirely.
	 */
	private static ArrayList<NameValuePair> getParam(Param p) {
		ArrayList<NameValuePair> param = new ArrayList<>();
		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			param.add(new NameValuePair("AccessCode", p.accessCode));
		}
		if (StringUtil.isNotEmpty(p.downloadID)) {
			param.add(new NameValuePair("DownloadID", p.downloadID));
		}
		if (StringUtil.isNotEmpty(p.contentsID)) {
			param.add(new NameValuePair("ContentsID", p.contentsID));
		}
		if (p.checkViewer != null) {
			// String.valueOf on the Boolean sends "true" or "false".
			param.add(new NameValuePair("CheckViewer", String.valueOf(p.checkViewer)));
		}
		return param;
	}

	/** Tags that are absent leave their fields null, so callers keep their stored values. */
	private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
		HashMap<String, String> values = BookendServerResponse.getResponseHashMap(request.getXmlPullParser());
		Response r = new Response();
		// A missing or non-numeric Status makes Integer.parseInt throw NumberFormatException, so
		// no Response is produced.
		r.status = Integer.parseInt(values.get("Status"));
		r.statusDescription = values.get("StatusDescription");
		r.key = values.get("Key");
		// The null check keeps CountData.parseString from seeing an absent tag, so a reply without
		// SharedDevice leaves sharedDevice null; Browse and Print are handled the same way.
		if (values.get("SharedDevice") != null) {
			r.sharedDevice = CountData.parseString(values.get("SharedDevice"));
		}
		if (values.get("Browse") != null) {
			r.browse = CountData.parseString(values.get("Browse"));
		}
		if (values.get("Print") != null) {
			r.print = CountData.parseString(values.get("Print"));
		}
		// InvalidPlatform and ExpiryDate are stored as raw text, without parsing.
		r.invalidPlatform = values.get("InvalidPlatform");
		r.expiryDate = values.get("ExpiryDate");
		if (values.get("DeleteFlag") != null) {
			// Boolean.valueOf yields true only for "true" in any case, so "1" would read as false.
			r.deleteFlag = Boolean.valueOf(values.get("DeleteFlag"));
		}
		r.newContentsID = values.get("NewContentsID");
		return r;
	}

	/**
	 * Unlike the other clients, the failure carries the parsed Response, so a handler can read
	 * newContentsID and the other fields through the exception's getResponse().
	 */
	private static void checkStatus(Response r) throws GetLicenseApiErrorException {
		if (r.status != 19000) {
			throw new GetLicenseApiErrorException(apiName, r);
		}
	}

	/**
	 * Request fields; null or empty strings and a null checkViewer are not sent.
	 */
	public static class Param {
		public String libraryID;
		public String accessCode;
		public String downloadID;
		public String contentsID;
		public Boolean checkViewer;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode=" + accessCode + ", downloadID=" + downloadID
					+ ", contentsID=" + contentsID + ", checkViewer=" + checkViewer + "]";
		}
	}

	/**
	 * Fields whose tag is absent stay null, including the three CountData values and deleteFlag.
	 */
	public static class Response {
		public Integer status;
		public String statusDescription;
		public String key;
		public CountData sharedDevice;
		public CountData browse;
		public CountData print;
		public String invalidPlatform;
		public String expiryDate;
		public Boolean deleteFlag;
		public String newContentsID;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription=" + statusDescription
					+ ", key=" + key + ", sharedDevice=" + sharedDevice
					+ ", browse=" + browse + ", print=" + print + ", invalidPlatform=" + invalidPlatform
					+ ", expiryDate=" + expiryDate + ", deleteFlag=" + deleteFlag
					+ ", newContentsID=" + newContentsID + "]";
		}
	}
}
