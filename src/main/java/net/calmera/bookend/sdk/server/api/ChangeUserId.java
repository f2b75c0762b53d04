/*
 * Calls the server operation named ChangeUserId with a library ID and an old and a new user ID,
 * and returns the status, description and access code from its XML reply. exec runs four steps in
 * a fixed order. getParam turns Param into name/value pairs and BookendServerRequest.exec sends
 * them. getResponse reads the reply into a key/value map and copies out fields, and checkStatus
 * throws ApiErrorException for any status but 26000. Both the parameter list and the parsed reply
 * are written to Logput.d.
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

public class ChangeUserId {
	private static final String apiName = "ChangeUserId";

	public static Response exec ( Param p, int environment, NetworkSetting setting )
		 throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {

		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: "+ param.toString());

		// The environment number and network setting are passed through unchanged; apiName goes
		// with them and also labels any ApiErrorException that checkStatus raises.
		HttpRequest conn = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(conn);
		Logput.d(response.toString());

		// The status is checked only after the reply has been logged, so a failing reply still
		// appears in the debug log before the exception leaves exec.
		checkStatus(response);
		return response;
	}

	private static ArrayList<NameValuePair> getParam (Param p) {
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

		// Each field is added only when StringUtil.isNotEmpty accepts it, so a rejected field is
		// left out of the request rather than sent under its key.
		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.orgUserID)) {
			param.add(new NameValuePair("OrgUserID", p.orgUserID));
		}
		if (StringUtil.isNotEmpty(p.newUserID)) {
			param.add(new NameValuePair("NewUserID", p.newUserID));
		}

		return param;
	}

	private static Response getResponse (HttpRequest conn) throws IOException, XmlPullParserException {
		XmlPullParser res = conn.getXmlPullParser();
		HashMap<String, String> values = BookendServerResponse.getResponseHashMap (res);

		Response r = new Response();
		// HashMap.get returns null when the reply has no Status element, and Integer.parseInt then
		// throws NumberFormatException, which is unchecked and not among the declared exceptions.
		r.status = Integer.parseInt(values.get("Status"));
		r.statusDescription = values.get("StatusDescription");
		r.accessCode = values.get("AccessCode");

		return r;
	}

	private static void checkStatus (Response r) throws ApiErrorException {
		if (r.status != 26000) {
			throw new ApiErrorException(apiName, r.status, r.statusDescription);
		}
	}

	public static class Param {
		public String libraryID;
		public String orgUserID;
		public String newUserID;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", orgUserID="
					+ orgUserID + ", newUserID=" + newUserID + "]";
		}

	}


	public static class Response {
		public Integer status;
		public String statusDescription;
		public String accessCode;
		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription="
					+ statusDescription + ", accessCode=" + accessCode + "]";
		}

	}

}
