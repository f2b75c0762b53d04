/*
 * Looks up a mail address for a user ID through the server operation named CheckMailAddress and
 * returns it with the reply status. getParam sends at most one pair, UserID. getResponse copies
 * Status, StatusDescription and MailAddress out of the parsed XML map. checkStatus throws
 * ApiErrorException for any status other than 70000, so callers only receive a Response on that
 * code.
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

public class CheckMailAddress {
	private static final String apiName = "CheckMailAddress";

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

		// When StringUtil.isNotEmpty rejects userID, the request goes out with no parameters at
		// all, and the server's reply status alone decides the outcome.
		if (StringUtil.isNotEmpty(p.userID)) {
			param.add(new NameValuePair("UserID", p.userID));
		}

		return param;
	}

	private static Response getResponse (HttpRequest conn) throws IOException, XmlPullParserException {
		XmlPullParser res = conn.getXmlPullParser();
		HashMap<String, String> values = BookendServerResponse.getResponseHashMap (res);

		Response r = new Response();
		r.status = Integer.parseInt(values.get("Status"));
		r.statusDescription = values.get("StatusDescription");
		// mailAddress stays null if the reply has no MailAddress element, even when the status is
		// 70000 and checkStatus lets it through.
		r.mailAddress = values.get("MailAddress");

		return r;
	}

	private static void checkStatus (Response r) throws ApiErrorException {
		if (r.status != 70000) {
			throw new ApiErrorException(apiName, r.status, r.statusDescription);
		}
	}

	public static class Param {
		public String userID;

		@Override
		public String toString() {
			return "Param [userID=" + userID + "]";
		}
	}

	public static class Response {
		public Integer status;
		public String statusDescription;
		public String mailAddress;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription="
					+ statusDescription + ", mailAddress=" + mailAddress + "]";
		}

	}
}
