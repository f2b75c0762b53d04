/*
 * Asks the server, through the operation named CheckActivation, about a library ID, user ID and
 * access code, and returns the status, description, user ID and access code that come back.
 * getParam builds name/value pairs, and BookendServerRequest.exec sends them with the server index
 * and network setting. getResponse maps the XML reply to fields, and checkStatus accepts only
 * status 23000, so a Response reaches the caller only on that code.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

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

public class CheckActivation {
	private static final String apiName = "CheckActivation";

	public static Response exec ( Param p, int ServerIndex, NetworkSetting setting )
		 throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {

		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: "+ param.toString());

		HttpRequest conn = BookendServerRequest.exec(apiName, ServerIndex, setting, param);
		Response response = getResponse(conn);
		Logput.d(response.toString());

		checkStatus(response);
		return response;
	}

	private static ArrayList<NameValuePair> getParam (Param p) {
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.userID)) {
			// String.valueOf on a non-null String gives back the same text, so UserID is sent
			// exactly as given.
			param.add(new NameValuePair("UserID", String.valueOf(p.userID)));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			param.add(new NameValuePair("AccessCode", p.accessCode));
		}

		return param;
	}

	private static Response getResponse (HttpRequest conn) throws IOException, XmlPullParserException {
		XmlPullParser res = conn.getXmlPullParser();
		HashMap<String, String> values = BookendServerResponse.getResponseHashMap (res);

		Response r = new Response();
		r.status = Integer.parseInt(values.get("Status"));
		r.statusDescription = values.get("StatusDescription");
		// UserID and AccessCode here are read from the reply, not copied from Param, so they hold
		// what the server returned, or null when an element is absent.
		r.userID = values.get("UserID");
		r.accessCode = values.get("AccessCode");

		return r;
	}

	private static void checkStatus (Response r) throws ApiErrorException {
		// The Integer is unboxed for the comparison; any other code, even one that parsed cleanly,
		// becomes an ApiErrorException carrying apiName and the server's description.
		if (r.status != 23000) {
			throw new ApiErrorException(apiName, r.status, r.statusDescription);
		}
	}

	public static class Param {
		public String libraryID;
		public String userID;
		public String accessCode;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", userID=" + userID
					+ ", accessCode=" + accessCode + "]";
		}
	}


	public static class Response {
		public Integer status;
		public String statusDescription;
		public String userID;
		public String accessCode;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription="
					+ statusDescription + ", userID=" + userID
					+ ", accessCode=" + accessCode + "]";
		}
	}

}
