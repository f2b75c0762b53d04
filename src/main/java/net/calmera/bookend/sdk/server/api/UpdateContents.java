/*
 * Updates one content record of a member through the UpdateContents API using form fields. exec
 * builds the fields in getParam and sends them through BookendServerRequest. It then parses the
 * XML reply in getResponse, and checkStatus throws unless the status is 15000. The library and
 * access fields go out unsuffixed, followed by DataCount=1 and the record fields with suffix 1,
 * such as DownloadID1 and LastAccessDate1.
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
 * Updates the member's contents.
 *
 */
public class UpdateContents {

    private static final String apiName = "UpdateContents";

    /**
     * Input for one record. A field is sent only when non-null, and a string only when
     * StringUtil.isNotEmpty also accepts it, so an unset field is omitted rather than cleared.
     */
    public static class Param {

        public String libraryID;
        public String accessCode;

        public String downloadID;
        public String lastAccessDate;

        // 必須では無い
        public Boolean delete;
        public String lastModify;

        @Override
        public String toString() {
            return "Param [libraryID=" + libraryID + ", accessCode="
                    + accessCode + ", downloadID=" + downloadID
                    + ", lastAccessDate=" + lastAccessDate + ", delete="
                    + delete + ", lastModify=" + lastModify + "]";
        }

    }

    /**
     * errorList stays null unless the reply contains an item with an Error-prefixed name; status
     * stays null if no Status pair is found.
     */
    public static class Response {

        public Integer status;                       // Status
        public String statusDescription;             // StatusDescription
        public ArrayList<ErrorInfo> errorList;       // Error NNs

        @Override
        public String toString() {
            return "Response [status=" + status + ", statusDescription="
                    + statusDescription + ", errorList=" + errorList + "]";
        }

    }

    /**
     * Builds, logs, sends, parses, then checks, in that order, so the logged response and the
     * thrown exception both reflect the parsed reply. A Response is returned only on status 15000.
     */
    public static Response exec(final Param param,
                                final int environment,
                                final NetworkSetting networkSetting) throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {

        final ArrayList<NameValuePair> formData = getParam(param);

        Logput.d("Parameters: " + formData.toString());

        // execute request
        final HttpRequest request = BookendServerRequest.exec(apiName,
                environment, networkSetting, formData);

        // get response data as Java object
        final Response response = getResponse(request);

        Logput.d(response.toString());

        checkStatus(response);

        return response;
    }

    /**
     * Given a downloadID of d1 and a delete of false, the result is DataCount=1, DownloadID1=d1,
     * Delete1=false. false is still sent because booleans are checked only for null.
     */
    private static ArrayList<NameValuePair> getParam(final Param param) {
        final ArrayList<NameValuePair> formData = new ArrayList<NameValuePair>();
        if (StringUtil.isNotEmpty(param.libraryID)) {
            formData.add(new NameValuePair("LibraryID", param.libraryID));
        }
        if (StringUtil.isNotEmpty(param.accessCode)) {
            formData.add(new NameValuePair("AccessCode", param.accessCode));
        }

        // DataCount
        formData.add(new NameValuePair("DataCount", String.valueOf(1)));
        // Suffix for the single record; it must agree with the DataCount of 1 sent just above.
        int i = 1;
        if (StringUtil.isNotEmpty(param.downloadID)) {
            formData.add(new NameValuePair("DownloadID" + i, param.downloadID));
        }
        if (StringUtil.isNotEmpty(param.lastAccessDate)) {
            formData.add(new NameValuePair("LastAccessDate" + i,
                    param.lastAccessDate));
        }
        if (param.delete != null) {
            formData.add(new NameValuePair("Delete" + i, String
                    .valueOf(param.delete)));
        }
        if (StringUtil.isNotEmpty(param.lastModify)) {
            formData.add(new NameValuePair("LastModify" + i, param.lastModify));
        }
        return formData;
    }

    /**
     * Same parsing as the other form-based calls: parser.next() moves to the first event, items
     * are gathered recursively, and each item either becomes one ErrorInfo or supplies Status and
     * StatusDescription.
     */
    private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
        final Response response = new Response();

        // parse XML
        XmlPullParser parser = request.getXmlPullParser();
        parser.next();

        ArrayList<ArrayList<NameValuePair>> items = new ArrayList<ArrayList<NameValuePair>>();
        BookendServerResponse.getResponseListRecursive(parser, items, "");

        for (int i = 0; i < items.size(); i++) {
            ArrayList<NameValuePair> item = items.get(i);

            for (NameValuePair nv : item) {
                String name = nv.getName();
                String value = nv.getValue();

                // A name matching by prefix sends the whole item to ErrorInfo. The break then
                // stops scanning that item, so each item adds at most one ErrorInfo.
                if (name.startsWith("Error")) {
                    // Error
                    if (response.errorList == null) {
                        response.errorList = new ArrayList<ErrorInfo>();
                    }

                    ErrorInfo error = ErrorInfo.getErrorFromNameValueList(item);
                    response.errorList.add(error);
                    break;
                } else if (name.equals("Status")) {
                    // When several items carry a Status, the last one read wins.
                    response.status = Integer.parseInt(value);
                } else if (name.equals("StatusDescription")) {
                    response.statusDescription = value;
                }
            }
        }
        return response;
    }

    private static void checkStatus(Response response) throws ApiErrorException {
        // Only 15000 counts as success for this API; any other status raises ApiErrorException
        // with the collected error list. A reply without a Status fails as status 0.
        if (response.status == null || response.status != 15000) {
            throw new ApiErrorException(apiName, (response.status != null) ? response.status : 0,
                    response.statusDescription, response.errorList);
        }
    }




}
