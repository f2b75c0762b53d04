/*
 * Sends a single HMAC flag to the server and reads the flat reply into a Response holding status,
 * storage host and bucket name. The reply is read as one map of tag name to value, and any status
 * other than 30000 throws ApiErrorException after the response has been logged.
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
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Client for the GetAwsInfo server API: the storage host and bucket that content URLs are built
 * from when the cloud library gives none.
 */
public class GetAwsInfo {
	private static final String apiName = "GetAwsInfo";

	/** Only 30000 counts as success. */
	public static Response exec(Param p, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		ArrayList<NameValuePair> param = new ArrayList<>();
		// hmac is a primitive boolean, so the HMAC parameter is sent on every call, as "true" or
		// "false"; a Param left at its default sends "false".
		param.add(new NameValuePair("HMAC", String.valueOf(p.hmac)));
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, setting, param);
		HashMap<String, String> values = BookendServerResponse.getResponseHashMap(request.getXmlPullParser());
		Response r = new Response();
		// Status must be present and numeric, since Integer.parseInt throws NumberFormatException
		// on null or other text before the status check runs.
		r.status = Integer.parseInt(values.get("Status"));
		r.statusDescription = values.get("StatusDescription");
		// An absent S3Host or BucketName tag only leaves its field null, because HashMap.get
		// returns null; the call still succeeds when the status is 30000.
		r.s3Host = values.get("S3Host");
		r.bucketName = values.get("BucketName");
		Logput.d(r.toString());

		if (r.status != 30000) {
			throw new ApiErrorException(apiName, r.status, r.statusDescription);
		}
		return r;
	}

	/**
	 * Request flag; it is always sent, unlike the optional fields of the other clients.
	 */
	public static class Param {
		public boolean hmac;

		@Override
		public String toString() {
			return "Param [hmac=" + hmac + "]";
		}
	}

	public static class Response {
		public Integer status;
		public String statusDescription;
		public String s3Host;
		public String bucketName;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription=" + statusDescription
					+ ", s3Host=" + s3Host + ", bucketName=" + bucketName + "]";
		}
	}
}
