/*
 * Fetches the user's labels from the server and turns the XML reply into a Response with status,
 * sync date and a list of Label records. exec builds the parameters, sends them through
 * BookendServerRequest and parses with getResponse. It throws ApiErrorException unless the status
 * is 12000. getResponse walks the reply as groups of name/value pairs and passes each group with a
 * Label-prefixed name to getLabelFromNameValueList, while loose tags fill the status and sync-date
 * fields.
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

/**
 * Client for the GetLabel server API: the user's labels changed since LastSyncDate.
 */
public class GetLabel {
	private static final String apiName = "GetLabel";

	/** Only 12000 counts as success. */
	public static Response exec(Param p, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		ArrayList<NameValuePair> param = getParam(p);
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(request);
		Logput.d(response.toString());
		if (response.status != 12000) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
		return response;
	}

	/**
	 * Blank values are dropped rather than sent empty. With libraryID "L1", userID "" and compress
	 * null, only LibraryID=L1 goes out.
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
		if (p.compress != null) {
			param.add(new NameValuePair("Compress", Boolean.toString(p.compress)));
		}
		return param;
	}

	/** Each Label group becomes one Label; labelList stays null when there is none. */
	private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
		XmlPullParser xpp = request.getXmlPullParser();
		// Steps from START_DOCUMENT to the first element so the recursive walk begins at a tag.
		xpp.next();
		ArrayList<ArrayList<NameValuePair>> listlist = new ArrayList<>();
		BookendServerResponse.getResponseListRecursive(xpp, listlist, "");

		Response r = new Response();
		for (ArrayList<NameValuePair> list : listlist) {
			for (NameValuePair np : list) {
				String name = np.getName();
				// One Label-prefixed pair is enough to convert the whole list. break then stops
				// the inner loop, so a group yields one Label and its other pairs are not also
				// read as status tags.
				if (name.startsWith("Label" + StringUtil.TAG_SEPARATOR)) {
					if (r.labelList == null) {
						r.labelList = new ArrayList<>();
					}
					r.labelList.add(getLabelFromNameValueList(list));
					break;
				} else if (name.equals("Status")) {
					r.status = Integer.parseInt(np.getValue());
				} else if (name.equals("StatusDescription")) {
					r.statusDescription = np.getValue();
				} else if (name.equals("LastSyncDate")) {
					// The sync date is kept as the server's text and is not parsed here.
					r.lastSyncDate = np.getValue();
				}
			}
		}
		return r;
	}

	/**
	 * Each name passes through StringUtil.removeParentTagName before it is matched against the
	 * bare tag names. Unknown names are ignored, and fields whose tag is absent stay null.
	 */
	private static Label getLabelFromNameValueList(ArrayList<NameValuePair> list) {
		Label label = new Label();
		for (NameValuePair np : list) {
			String name = StringUtil.removeParentTagName(np.getName());
			String value = np.getValue();
			if (name.equals("LabelID")) {
				label.labelID = value;
			} else if (name.equals("Name")) {
				label.name = value;
			} else if (name.equals("DeleteFlag")) {
				// Boolean.valueOf gives true only for "true" in any letter case; every other text,
				// such as "1", gives false.
				label.deleteFlag = Boolean.valueOf(value);
			} else if (name.equals("LastModify")) {
				label.lastModify = value;
			}
		}
		return label;
	}

	/**
	 * Request fields; null or empty strings and a null compress flag are left out of the request.
	 */
	public static class Param {
		public String libraryID;
		public String accessCode;
		public String userID;
		public String lastSyncDate;
		public Boolean compress;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode=" + accessCode + ", userID=" + userID
					+ ", lastSyncDate=" + lastSyncDate + ", compress=" + compress + "]";
		}
	}

	/**
	 * deleteFlag stays null when the group has no DeleteFlag tag, which a caller can tell apart
	 * from an explicit false.
	 */
	public static class Label {
		public String labelID;
		public String name;
		public Boolean deleteFlag;
		public String lastModify;

		@Override
		public String toString() {
			return "Label [labelID=" + labelID + ", name=" + name + ", deleteFlag=" + deleteFlag
					+ ", lastModify=" + lastModify + "]";
		}
	}

	/**
	 * labelList is null, not empty, when the reply holds no Label group.
	 */
	public static class Response {
		public Integer status;
		public String statusDescription;
		public String lastSyncDate;
		public ArrayList<Label> labelList;

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription=" + statusDescription
					+ ", lastSyncDate=" + lastSyncDate + ", labelList=" + labelList + "]";
		}
	}
}
