/*
 * Sends the server operation named Deactivate with a library ID and reports only whether it
 * succeeded. The Response holds just the status and its description. exec returns it only when
 * checkStatus finds status 21000; otherwise ApiErrorException carries the code and description to
 * the caller. The parameters and the parsed reply are both logged before that check.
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

public class Deactivate {
	private static final String apiName = "Deactivate";

	public static Response exec ( Param p, int environment, NetworkSetting setting )
		 throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {

		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: "+ param.toString());

		HttpRequest conn = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(conn);
		Logput.d(response.toString());

		checkStatus(response);
		return response;
	}

	private static ArrayList<NameValuePair> getParam (Param p) {
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

		// LibraryID is the only pair this call can send; if it is rejected as empty, the list
		// stays empty and the request carries no parameters.
		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}

		return param;
	}

	private static Response getResponse (HttpRequest conn) throws IOException, XmlPullParserException {
		XmlPullParser res = conn.getXmlPullParser();
		HashMap<String, String> values = BookendServerResponse.getResponseHashMap (res);

		Response r = new Response();
		// Only Status and StatusDescription are read from the map; any other elements in the reply
		// are ignored.
		r.status = Integer.parseInt(values.get("Status"));
		r.statusDescription = values.get("StatusDescription");

		return r;
	}

	private static void checkStatus (Response r) throws ApiErrorException {
		if (r.status != 21000) {
			throw new ApiErrorException(apiName, r.status, r.statusDescription);
		}
	}

	public static class Param {
		public String libraryID;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + "]";
		}
	}


	public static class Response {
		public Integer status;
		public String statusDescription;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription="
					+ statusDescription + "]";
		}
	}
}
