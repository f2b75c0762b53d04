/*
 * Calls the GetContentsInfo server API for a single item and flattens the XML reply into one
 * Response. exec builds parameters from Param, sends them through BookendServerRequest and walks
 * every group from BookendServerResponse.getResponseListRecursive. It checks the status last, so
 * the parsed reply is logged before any ApiErrorException. Unlike GetContents, it builds no record
 * lists: all values land in one object, and a group whose scan reaches a Sales pair stops there.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.IOException;
import java.util.ArrayList;

import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.BookendServerResponse;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetContentsInfo {
	private static final String apiName = "GetContentsInfo";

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
	 * Each string is sent only if StringUtil.isNotEmpty accepts it, so a Param with nothing set
	 * yields an empty list. p must not be null.
	 */
	private static ArrayList<NameValuePair> getParam(Param p) {
		ArrayList<NameValuePair> paramlist = new ArrayList<>();

		if (StringUtil.isNotEmpty(p.libraryID)) {
			paramlist.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			paramlist.add(new NameValuePair("AccessCode", p.accessCode));
		}
		if (StringUtil.isNotEmpty(p.contentsID)) {
			paramlist.add(new NameValuePair("ContentsID", p.contentsID));
		}

		return paramlist;
	}

	private static Response getResponse(HttpRequest request) throws IOException,
			XmlPullParserException {
		XmlPullParser xpp = request.getXmlPullParser();
		// Advances the parser once before the recursive walk, as in GetContents.
		xpp.next();

		ArrayList<ArrayList<NameValuePair>> listlist = new ArrayList<>();
		BookendServerResponse.getResponseListRecursive(xpp, listlist, "");

		Response r = new Response();

		// All groups write into the same Response, so a name that appears in more than one group
		// keeps the last value read.
		for (int i = 0; i < listlist.size(); i++) {
			ArrayList<NameValuePair> list = listlist.get(i);
			for (NameValuePair np : list) {
				String name = np.getName();
				String value = np.getValue();

				// A pair starting with Sales ends the scan of its group, so the rest of that group
				// is skipped and never reaches the flat fields below.
				if (name.startsWith("Sales")) {
					break;
				} else if (name.equals("FileType")) {
					r.fileType = Integer.parseInt(value);
				} else if (name.equals("Product")) {
					// Boolean.parseBoolean gives true only for the text true in any letter case.
					r.product = Boolean.parseBoolean(value);
				} else if (name.equals("Title")) {
					r.title = value;
				} else if (name.equals("Author")) {
					r.author = value;
				} else if (name.equals("Keywords")) {
					r.keywords = value;
				} else if (name.equals("DistributorName")) {
					r.distributorName = value;
				} else if (name.equals("DistributorURL")) {
					r.distributorURL = value;
				} else if (name.equals("FileSize")) {
					// Integer.parseInt throws NumberFormatException on non-numeric text, which
					// propagates out of exec.
					r.fileSize = Integer.parseInt(value);
				} else if (name.equals("OriginalFileName")) {
					r.originalFileName = value;
				} else if (name.equals("PageCount")) {
					r.pageCount = Integer.parseInt(value);
				} else if (name.equals("CRC32")) {
					r.crc32 = value;
				} else if (name.equals("ContentsURL")) {
					r.contentsURL = value;
				} else if (name.equals("ThumbURL")) {
					r.thumbURL = value;
				} else if (name.equals("ViewerType")) {
					r.viewerType = value;
				} else if (name.equals("Annotation")) {
					r.annotation = Integer.parseInt(value);
				} else if (name.equals("Status")) {
					r.status = Integer.parseInt(value);
				} else if (name.equals("StatusDescription")) {
					r.statusDescription = value;
				}
			}
		}

		return r;
	}

	/**
	 * Only 11100 counts as success here, unlike the two codes GetContents accepts; any other code
	 * throws with the server's code and description.
	 */
	private static void checkStatus(Response response) throws ApiErrorException {
		if (response.status != 11100) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
	}

	public static class Param {
		public String libraryID;
		public String accessCode;
		public String contentsID;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode="
					+ accessCode + ", contentsID=" + contentsID + "]";
		}
	}

	/**
	 * Fields absent from the reply stay null.
	 */
	public static class Response {
		public Integer status;
		public String statusDescription;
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
		public String contentsURL;
		public String thumbURL;
		public String viewerType;
		public Integer annotation;

		@Override
		public String toString() {
			return "Response{" +
					"status=" + status +
					", statusDescription='" + statusDescription + '\'' +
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
					", contentsURL='" + contentsURL + '\'' +
					", thumbURL='" + thumbURL + '\'' +
					", viewerType='" + viewerType + '\'' +
					", annotation=" + annotation +
					'}';
		}
	}
}
