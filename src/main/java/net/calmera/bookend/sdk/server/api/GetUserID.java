/*
 * Looks up the user ID for a mail address by sending the Param fields to the server, and reads the
 * flat reply into a Result. The reply is read as a tag-to-value map. Any status other than 72000
 * throws ApiErrorException after the result has been logged.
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

import org.xmlpull.v1.XmlPullParserException;

/**
 * Client for the GetUserID server API: the user ID of an (authorized) mail address, created when
 * Create is true.
 */
public class GetUserID {
	private static final String apiName = "GetUserID";

	/** Only 72000 counts as success. */
	public static Result exec(Param p, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		ArrayList<NameValuePair> param = new ArrayList<>();
		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			param.add(new NameValuePair("AccessCode", p.accessCode));
		}
		if (StringUtil.isNotEmpty(p.mailAddress)) {
			param.add(new NameValuePair("MailAddress", p.mailAddress));
		}
		// The Create flag is sent as "true" or "false" only when it is non-null; null leaves the
		// parameter out.
		if (p.create != null) {
			param.add(new NameValuePair("Create", String.valueOf(p.create)));
		}
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, setting, param);
		HashMap<String, String> values = BookendServerResponse.getResponseHashMap(request.getXmlPullParser());
		Result r = new Result();
		// Integer.parseInt throws NumberFormatException when Status is missing or not numeric, so
		// no Result is returned.
		r.status = Integer.parseInt(values.get("Status"));
		r.statusDescription = values.get("StatusDescription");
		// userID is null when the reply has no UserID tag.
		r.userID = values.get("UserID");
		Logput.d(r.toString());

		if (r.status != 72000) {
			throw new ApiErrorException(apiName, r.status, r.statusDescription);
		}
		return r;
	}

	/**
	 * Request fields; null or empty strings and a null create flag are omitted.
	 */
	public static class Param {
		public String libraryID;
		public String accessCode;
		public String mailAddress;
		public Boolean create;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode=" + accessCode
					+ ", mailAddress=" + mailAddress + ", create=" + create + "]";
		}
	}

	/**
	 * Carries the status pair and the returned user ID, which may be null.
	 */
	public static class Result {
		public Integer status;
		public String statusDescription;
		public String userID;

		@Override
		public String toString() {
			return "Result [status=" + status + ", statusDescription=" + statusDescription + ", userID=" + userID + "]";
		}
	}
}
