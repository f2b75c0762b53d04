/*
 * Fetches the sales links changed since a sync date and builds a Response holding status and a
 * list of Sales records. exec sends the non-empty Param fields through BookendServerRequest and
 * parses with getResponse. It throws ApiErrorException unless the status is 13000. getResponse
 * walks the reply as name/value groups and hands each Sales-prefixed group to
 * Sales.createFromNameValueList.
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
import net.calmera.bookend.sdk.server.api.data.Sales;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client for the GetSales server API: the sales links changed since LastSyncDate.
 */
public class GetSales {
	private static final String apiName = "GetSales";

	/** Only 13000 counts as success. */
	public static Response exec(Param p, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(request);
		Logput.d(response.toString());
		if (response.status != 13000) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
		return response;
	}

	/**
	 * Only the four string fields exist, and each is sent only when StringUtil.isNotEmpty accepts
	 * it. This request has no paging or compression parameters.
	 */
	private static ArrayList<NameValuePair> getParam(Param p) {
		ArrayList<NameValuePair> param = new ArrayList<>();
		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			param.add(new NameValuePair("AccessCode", p.accessCode));
		}
		if (StringUtil.isNotEmpty(p.userID)) {
			param.add(new NameValuePair("UserID", p.userID));
		}
		if (StringUtil.isNotEmpty(p.lastSyncDate)) {
			param.add(new NameValuePair("LastSyncDate", p.lastSyncDate));
		}
		return param;
	}

	/** Each Sales group becomes one Sales; salesList stays null when there is none. */
	private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
		XmlPullParser xpp = request.getXmlPullParser();
		// Moves past START_DOCUMENT to the first element before the recursive walk with an empty
		// prefix.
		xpp.next();
		ArrayList<ArrayList<NameValuePair>> listlist = new ArrayList<>();
		BookendServerResponse.getResponseListRecursive(xpp, listlist, "");

		Response r = new Response();
		for (ArrayList<NameValuePair> list : listlist) {
			for (NameValuePair np : list) {
				String name = np.getName();
				// break after converting the group ensures one Sales per group and keeps the
				// group's other pairs from being read as Status tags.
				if (name.startsWith("Sales" + StringUtil.TAG_SEPARATOR)) {
					if (r.salesList == null) {
						r.salesList = new ArrayList<>();
					}
					r.salesList.add(Sales.createFromNameValueList(list));
					break;
				} else if (name.equals("Status")) {
					// Integer.parseInt throws NumberFormatException on a non-numeric Status, which
					// aborts the parse.
					r.status = Integer.parseInt(np.getValue());
				} else if (name.equals("StatusDescription")) {
					r.statusDescription = np.getValue();
				}
			}
		}
		return r;
	}

	/**
	 * Request fields; null or empty values are omitted.
	 */
	public static class Param {
		public String libraryID;
		public String accessCode;
		public String userID;
		public String lastSyncDate;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode=" + accessCode + ", userID=" + userID
					+ ", lastSyncDate=" + lastSyncDate + "]";
		}
	}

	/**
	 * salesList is null, not empty, when no Sales group comes back.
	 */
	public static class Response {
		public Integer status;
		public String statusDescription;
		public ArrayList<Sales> salesList;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription=" + statusDescription
					+ ", salesList=" + salesList + "]";
		}
	}
}
