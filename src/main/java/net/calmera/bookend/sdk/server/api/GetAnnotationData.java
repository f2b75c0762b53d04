/*
 * Fetches annotation data for a library ID, access code, download ID and last sync date through
 * the server operation named GetAnnotationData. Unlike calls that always parse XML, getResponse
 * reads the raw reply bytes and handles two shapes. An XML status reply has its Status and
 * StatusDescription pulled out as text; a binary body is kept whole in annotData. dataType on the
 * Response records which shape arrived, and checkStatus accepts the three codes 19100, 19101 and
 * 19102.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.IOException;
import java.util.ArrayList;

import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.util.ByteUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.XmlUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

public class GetAnnotationData {
	private static final String apiName = "GetAnnotationData";

	public static Response exec ( Param p, int environment, NetworkSetting setting )
		 throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {

		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: "+ param.toString());

		HttpRequest conn = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(conn);
		Logput.d(response.toString());

		checkStatus (response);

		return response;
	}

	private static ArrayList<NameValuePair> getParam (Param p) {
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			param.add(new NameValuePair("AccessCode", p.accessCode));
		}
		if (StringUtil.isNotEmpty(p.downloadID)) {
			param.add(new NameValuePair("DownloadID", p.downloadID));
		}
		if (StringUtil.isNotEmpty(p.lastSyncDate)) {
			param.add(new NameValuePair("LastSyncDate", p.lastSyncDate));
		}

		return param;
	}

	private static Response getResponse (HttpRequest conn) throws IOException, XmlPullParserException {
		byte[] responseData = conn.readResponseData();
		Response r = new Response();

		// XML means a status reply; anything else is the annotation data itself
		if (XmlUtil.isXmlData(responseData)){
			r.dataType = ResponseDataType.XML_DATA;
			// The bytes are decoded with the platform's default charset before the node values are
			// searched for.
			String xmlData = new String(responseData);
			r.status = Integer.parseInt(XmlUtil.getXmlNodeValue(xmlData, "Status"));
			r.statusDescription = XmlUtil.getXmlNodeValue(xmlData, "StatusDescription");
		} else {
			r.dataType = ResponseDataType.ANNOT_DATA;
			// A binary body brings no status of its own, so 19100 is filled in here; because
			// checkStatus accepts that code, the data reaches the caller, and any other value
			// would make every binary reply throw.
			r.status = 19100;
			r.annotData = responseData;
		}

		return r;
	}

	private static void checkStatus (Response r) throws ApiErrorException {
		// Switching on the Integer unboxes it; the three listed codes fall through to return, and
		// every other code, including any other status in an XML reply, throws ApiErrorException.
		switch (r.status) {
			case 19100:
			case 19101:
			case 19102:
				return;
			default:
				throw new ApiErrorException(apiName, r.status, r.statusDescription);
		}
	}

	public enum ResponseDataType {
		NONE,
		XML_DATA,
		ANNOT_DATA,
	}

	public static class Param {
		public String libraryID;
		public String accessCode;
		public String downloadID;
		public String lastSyncDate;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode="
					+ accessCode + ", downloadID=" + downloadID
					+ ", lastSyncDate=" + lastSyncDate + "]";
		}

	}

	public static class Response {
		/**
		 * NONE remains only on a Response that getResponse did not fill in, since both of its
		 * branches overwrite this field.
		 */
		public ResponseDataType dataType = ResponseDataType.NONE;

		public Integer status;
		public String statusDescription;
		/**
		 * Left null for an XML reply; set only when the body was not XML.
		 */
		public byte[] annotData;

		@Override
		public String toString() {
			return "Response [dataType=" + dataType + ", status=" + status
					+ ", statusDescription=" + statusDescription + ", annotData="
					+ ByteUtil.toString(annotData) + "]";
		}

	}

}
