/*
 * Asks the server for annotation stamp information for a library ID, access code, user ID and last
 * sync date, and returns a download URL from the reply. Its operation name is a slash-separated
 * path rather than a bare name. That same string goes to BookendServerRequest.exec and into any
 * ApiErrorException. exec builds the pairs with getParam, sends them, and parses the XML reply
 * into a map in getResponse. It logs both sides and lets checkStatus throw unless the status is
 * 19400.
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

public class GetAnnotationStampInfo {
    private static final String apiName = "api/v1.0/GetAnnotationStampInfo";

    public static Response exec(Param p, int environment, NetworkSetting setting)
            throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
        ArrayList<NameValuePair> param = getParam(p);
        Logput.d("Parameters: " + param.toString());
        HttpRequest conn = BookendServerRequest.exec(apiName, environment, setting, param);
        Response response = getResponse(conn);
        Logput.d(response.toString());
        checkStatus(response);
        return response;
    }

    private static ArrayList<NameValuePair> getParam(Param p) {
        ArrayList<NameValuePair> param = new ArrayList<>();
        // The fields are spelled libraryId and userId, but the keys sent are LibraryID and UserID;
        // the key strings, not the field names, decide what the server receives.
        if (StringUtil.isNotEmpty(p.libraryId)) {
            param.add(new NameValuePair("LibraryID", p.libraryId));
        }
        if (StringUtil.isNotEmpty(p.accessCode)) {
            param.add(new NameValuePair("AccessCode", p.accessCode));
        }
        if (StringUtil.isNotEmpty(p.userId)) {
            param.add(new NameValuePair("UserID", p.userId));
        }
        if (StringUtil.isNotEmpty(p.lastSyncDate)) {
            param.add(new NameValuePair("LastSyncDate", p.lastSyncDate));
        }
        return param;
    }

    private static Response getResponse(HttpRequest conn) throws IOException, XmlPullParserException {
        XmlPullParser res = conn.getXmlPullParser();
        HashMap<String, String> values = BookendServerResponse.getResponseHashMap(res);
        Response r = new Response();
        // Integer.parseInt throws NumberFormatException when Status is missing from the map,
        // before any other field is read.
        r.status = Integer.parseInt(values.get("Status"));
        r.statusDescription = values.get("StatusDescription");
        // The URL is only copied as a string and nothing here fetches it; it is null if the reply
        // has no DownloadURL element.
        r.downloadUrl = values.get("DownloadURL");
        return r;
    }

    private static void checkStatus(Response r) throws ApiErrorException {
        // The Integer is unboxed for the comparison, and only 19400 returns normally.
        if (r.status != 19400) {
            throw new ApiErrorException(apiName, r.status, r.statusDescription);
        }
    }

    public static class Param {
        public String libraryId;
        public String accessCode;
        public String userId;
        public String lastSyncDate;

        @Override
        public String toString() {
            // Each value is wrapped in single quotes, so a null field prints as 'null' and an
            // empty one as ''.
            return "Param{" +
                    "libraryId='" + libraryId + '\'' +
                    ", accessCode='" + accessCode + '\'' +
                    ", userId='" + userId + '\'' +
                    ", lastSyncDate='" + lastSyncDate + '\'' +
                    '}';
        }
    }


    public static class Response {
        public Integer status;
        public String statusDescription;
        public String downloadUrl;

        @Override
        public String toString() {
            return "Response{" +
                    "status=" + status +
                    ", statusDescription='" + statusDescription + '\'' +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    '}';
        }
    }
}
