/*
 * Requests one page of app messages from the server and turns the XML reply into a Response. exec
 * builds the form parameters from Param, sends them through BookendServerRequest and parses the
 * reply with getResponse. It throws ApiErrorException for any status other than 93200 or 93201.
 * getResponse flattens the XML into groups of name/value pairs with
 * BookendServerResponse.getResponseListRecursive. It hands each Message group to
 * AppMessage.createFromNameValueList, while loose tags fill the status, offset and sync-date
 * fields.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.BookendServerResponse;
import net.calmera.bookend.sdk.server.api.data.AppMessage;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client for the GetAppMessage server API: one page of the app messages changed since
 * LastSyncDate. 93200 is the last page; 93201 means more follow from the reply's Offset.
 */
public class GetAppMessage {
	private static final String apiName = "GetAppMessage";

	/**
	 * Both paging statuses return normally rather than throwing. A caller that wants every message
	 * must check status itself, and call again with Param.offset set to the returned offset while
	 * 93201 comes back.
	 */
	public static Response exec(Param p, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(request);
		Logput.d(response.toString());
		if (response.status != 93200 && response.status != 93201) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
		return response;
	}

	/**
	 * Only fields that hold a value become parameters: strings that fail StringUtil.isNotEmpty and
	 * null numbers or flags add no pair at all. For example, dataMax 50 with offset null sends
	 * DataMax=50 and no Offset.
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
		if (p.dataMax != null) {
			// String.valueOf on the Integer gives its decimal text, so 50 is sent as "50".
			param.add(new NameValuePair("DataMax", String.valueOf(p.dataMax)));
		}
		if (p.offset != null) {
			param.add(new NameValuePair("Offset", String.valueOf(p.offset)));
		}
		if (p.compress != null) {
			// Boolean.toString sends the flag as "true" or "false".
			param.add(new NameValuePair("Compress", Boolean.toString(p.compress)));
		}
		return param;
	}

	/** Each Message group becomes one AppMessage; messageList stays null when there is none. */
	private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
		XmlPullParser xpp = request.getXmlPullParser();
		// Moves the parser from START_DOCUMENT to the first element before the recursive walk,
		// which starts with an empty parent-tag prefix.
		xpp.next();
		ArrayList<ArrayList<NameValuePair>> listlist = new ArrayList<>();
		BookendServerResponse.getResponseListRecursive(xpp, listlist, "");

		Response r = new Response();
		for (ArrayList<NameValuePair> list : listlist) {
			for (NameValuePair np : list) {
				String name = np.getName();
				String value = np.getValue();
				// The first pair named Message plus the separator marks the whole list as a
				// message group. The group is converted at once and break skips its remaining
				// pairs, so each group adds exactly one AppMessage however many pairs it holds.
				if (name.startsWith("Message" + StringUtil.TAG_SEPARATOR)) {
					if (r.messageList == null) {
						r.messageList = new ArrayList<>();
					}
					r.messageList.add(AppMessage.createFromNameValueList(list));
					break;
				} else if (name.equals("Offset")) {
					// Integer.parseInt throws NumberFormatException on non-numeric text; when no
					// Offset tag arrives, offset keeps its int default of 0.
					r.offset = Integer.parseInt(value);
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
	 * Request fields for one page; any field left null is omitted from the request.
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
			return "Param [libraryID=" + libraryID + ", accessCode=" + accessCode + ", userID=" + userID
					+ ", lastSyncDate=" + lastSyncDate + ", dataMax=" + dataMax + ", offset=" + offset
					+ ", compress=" + compress + "]";
		}
	}

	/**
	 * status, statusDescription, offset and lastSyncDate come from loose tags; messageList holds
	 * one entry per Message group, in reply order.
	 */
	public static class Response {
		public Integer status;
		public String statusDescription;
		/** The Offset to request next. */
		public int offset;
		public String lastSyncDate;
		public List<AppMessage> messageList;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription=" + statusDescription
					+ ", offset=" + offset + ", lastSyncDate=" + lastSyncDate + ", messageList=" + messageList + "]";
		}
	}
}
