/*
 * Fetches the list of stores from the server and turns it into a Response of Store records. exec
 * builds the parameters inline, sends them through BookendServerRequest and parses with
 * getResponse. It throws ApiErrorException unless the status is 80000. Tag names are matched
 * through XmlTagName constants rather than string literals. Each store group goes to
 * getStoreFromNameValueList, and loose tags fill the status fields.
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
 * Client for the GetStoreList server API: the stores the app offers (records tagged
 * XmlTagName._STORE holding StoreName, StoreURL, StoreType, StoreImageURL).
 */
public class GetStoreList {
	private static final String apiName = "GetStoreList";

	/** Only 80000 counts as success. */
	public static Response exec(Param p, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		ArrayList<NameValuePair> param = new ArrayList<>();
		// Strings are sent only when StringUtil.isNotEmpty accepts them; ownerID is sent whenever
		// it is non-null.
		if (StringUtil.isNotEmpty(p.libraryID)) {
			param.add(new NameValuePair("LibraryID", p.libraryID));
		}
		if (StringUtil.isNotEmpty(p.accessCode)) {
			param.add(new NameValuePair("AccessCode", p.accessCode));
		}
		if (p.ownerID != null) {
			// ownerID 3 is sent as the text "3".
			param.add(new NameValuePair("OwnerID", String.valueOf(p.ownerID)));
		}
		Logput.d("Parameters: " + param.toString());

		HttpRequest request = BookendServerRequest.exec(apiName, environment, setting, param);
		Response response = getResponse(request);
		Logput.d(response.toString());
		if (response.status != 80000) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
		return response;
	}

	/** Each store group becomes one Store; storeList is empty when there is none. */
	private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
		XmlPullParser xpp = request.getXmlPullParser();
		// Steps from START_DOCUMENT to the first element so the walk starts at a tag.
		xpp.next();
		ArrayList<ArrayList<NameValuePair>> listlist = new ArrayList<>();
		BookendServerResponse.getResponseListRecursive(xpp, listlist, "");

		Response r = new Response();
		for (ArrayList<NameValuePair> list : listlist) {
			for (NameValuePair np : list) {
				String name = np.getName();
				// A name starting with XmlTagName._STORE plus the separator marks a store group,
				// which is converted whole before break skips its remaining pairs.
				if (name.startsWith(XmlTagName._STORE + StringUtil.TAG_SEPARATOR)) {
					// storeList is created with the Response, so no null check is needed here.
					r.storeList.add(getStoreFromNameValueList(list));
					break;
				} else if (name.equals(XmlTagName.STATUS)) {
					r.status = Integer.parseInt(np.getValue());
				} else if (name.equals(XmlTagName.STATUS_DESCRIPTION)) {
					r.statusDescription = np.getValue();
				}
			}
		}
		return r;
	}

	/**
	 * Names are stripped of their parent tag and then compared with the XmlTagName constants;
	 * fields whose tag is absent stay null.
	 */
	private static Store getStoreFromNameValueList(ArrayList<NameValuePair> list) {
		Store s = new Store();
		for (NameValuePair np : list) {
			String name = StringUtil.removeParentTagName(np.getName());
			String value = np.getValue();
			if (name.equals(XmlTagName.STORE_NAME)) {
				s.storeName = value;
			} else if (name.equals(XmlTagName.STORE_URL)) {
				s.storeURL = value;
			} else if (name.equals(XmlTagName.STORE_TYPE)) {
				// Integer.parseInt throws NumberFormatException on non-numeric StoreType text,
				// which aborts the whole parse.
				s.storeType = Integer.parseInt(value);
			} else if (name.equals(XmlTagName.STORE_IMAGE_URL)) {
				s.storeImageURL = value;
			}
		}
		return s;
	}

	/**
	 * Request fields; ownerID is an Integer so that null can mean "not sent".
	 */
	public static class Param {
		public String libraryID;
		public String accessCode;
		public Integer ownerID;

		@Override
		public String toString() {
			return "Param [libraryID=" + libraryID + ", accessCode=" + accessCode + ", ownerID=" + ownerID + "]";
		}
	}

	/**
	 * All four fields stay null when their tag is missing from the group.
	 */
	public static class Store {
		public String storeName;
		public String storeURL;
		public Integer storeType;
		public String storeImageURL;

		@Override
		public String toString() {
			return "Store [storeName=" + storeName + ", storeURL=" + storeURL + ", storeType=" + storeType
					+ ", storeImageURL=" + storeImageURL + "]";
		}
	}

	/**
	 * Because storeList is initialised here, callers get an empty list rather than null when no
	 * stores arrive.
	 */
	public static class Response {
		public Integer status;
		public String statusDescription;
		public ArrayList<Store> storeList = new ArrayList<>();

		@Override
		public String toString() {
			return "Response [status=" + status + ", statusDescription=" + statusDescription
					+ ", storeList=" + storeList + "]";
		}
	}
}
