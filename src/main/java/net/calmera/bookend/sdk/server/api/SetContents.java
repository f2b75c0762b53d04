/*
 * Sends one content's updated attributes to the SetContents API and turns the XML reply into a
 * Response. exec builds form fields from a Param with getParam and posts them through
 * BookendServerRequest using the given environment and network settings. It then parses the reply
 * with getResponse and lets checkStatus throw ApiErrorException for any status other than 10000. A
 * Param field reaches the request only when it is set: strings must pass StringUtil.isNotEmpty,
 * and boxed numbers and booleans must be non-null. The per-content keys take the suffix 1 under a
 * DataCount of 1, so each request describes a single record.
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
 * Updates the information associated with a content.
 *
 */
public class SetContents {

    /**
     * Passed to BookendServerRequest.exec and to every ApiErrorException thrown here, so that both
     * identify this API.
     */
    private static final String apiName = "SetContents";

    /**
     * Input for one call, with no field required by this class. A null field, or a string that
     * StringUtil.isNotEmpty rejects, is left out of the form rather than sent blank. The trailing
     * comments give each form key stem; the per-content stems get the index 1 appended, so
     * contentsID goes out as ContentsID1.
     */
    public static class Param {

        public String libraryID;             // LibraryID
        public String accessCode;            // AccessCode
        public String userID;                // UserID

        public String downloadID;            // DownloadID
        public String contentsID;            // ContentsID
        public Integer fileType;             // FileType
        public String downloadDate;          // DownloadDate
        public String lastAccessDate;        // LastAccessDate
        public String lastModify;            // LastModify
        public Boolean downloaded;           // Downloaded
        public String labelID;               // LabelID
        public String labelName;             // LabelName
        public String labelLastModify;       // LabelLastModify
        public Integer licenseMaxSharedDevice; // LicenseMaxSharedDevice
        public Integer licenseMaxBrowse;     // LicenseMaxBrowse
        public Integer licenseMaxPrint;      // LicenseMaxPrint
        public String licenseExpiry;         // LicenseExpiry
        public String licenseInvalidPlatform; // LicenseInvalidPlatform
        public Integer licenseOffline;       // LicenseOffliine
        public Boolean decryptFileAllow;     // DecryptFileAllow
        public String decryptFileEmbedData;  // DecryptFileEmbedData
        public String title;                 // Title
        public String author;                // Author
        public String keywords;              // Keywords
        public String distributorName;       // DistributorName
        public String distributorURL;        // DistributorUrl
        public String navigateMessage;       // NavigateMessage
        public String navigateURL;           // NavigateUrl

        @Override
        public String toString() {
            return "Param [libraryID=" + libraryID + ", accessCode="
                    + accessCode + ", userID=" + userID + ", downloadID="
                    + downloadID + ", contentsID=" + contentsID + ", fileType="
                    + fileType + ", downloadDate=" + downloadDate
                    + ", lastAccessDate=" + lastAccessDate + ", lastModify="
                    + lastModify + ", downloaded=" + downloaded + ", labelID="
                    + labelID + ", labelName=" + labelName
                    + ", labelLastModify=" + labelLastModify
                    + ", licenseMaxSharedDevice=" + licenseMaxSharedDevice
                    + ", licenseMaxBrowse=" + licenseMaxBrowse
                    + ", licenseMaxPrint=" + licenseMaxPrint
                    + ", licenseExpiry=" + licenseExpiry
                    + ", licenseInvalidPlatform=" + licenseInvalidPlatform
                    + ", licenseOffline=" + licenseOffline
                    + ", decryptFileAllow=" + decryptFileAllow
                    + ", decryptFileEmbedData=" + decryptFileEmbedData
                    + ", title=" + title + ", author=" + author
                    + ", keywords=" + keywords + ", distributorName="
                    + distributorName + ", distributorURL=" + distributorURL
                    + ", navigateMessage=" + navigateMessage + ", navigateURL="
                    + navigateURL + "]";
        }
    }

    /**
     * Result of one call. status and statusDescription come from the reply's Status and
     * StatusDescription pairs, and errorList stays null unless the reply holds at least one item
     * with an Error-prefixed name.
     */
    public static class Response {
        public Integer status;                 // Status
        public String statusDescription;       // StatusDescription
        public ArrayList<ErrorInfo> errorList; // Error NNs

        @Override
        public String toString() {
            return "Response [status=" + status + ", statusDescription="
                    + statusDescription + ", errorList=" + errorList + "]";
        }
    }

    /**
     * Runs the call in a fixed order: build the form, log it, send it, parse the reply, then check
     * the status. Parsing comes before checkStatus so the ApiErrorException can carry the status,
     * description and error list. A Response is returned only when the status is 10000; network,
     * HTTP and XML failures propagate as the declared exceptions.
     */
    public static Response exec(final Param param,
                                final int environment,
                                final NetworkSetting networkSetting) throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {

        final ArrayList<NameValuePair> formData = getParam(param);

        // Logs the built form list rather than the Param, so only the fields that will actually be
        // sent appear, AccessCode among them when present.
        Logput.d("Parameters: " + formData.toString());

        // execute request
        final HttpRequest request = BookendServerRequest.exec(apiName,
                environment, networkSetting, formData);

        // get response data as Java object
        final Response response = getResponse(request);

        Logput.d(response.toString());

        // Runs after the response is logged, so a rejected reply is already in the debug log when
        // the exception is thrown.
        checkStatus(response);

        return response;
    }

    /**
     * Maps Param to form fields in a fixed order: the account fields without a suffix, then
     * DataCount, then the content fields each suffixed with i. A Param with every field null still
     * yields a one-element list holding DataCount=1.
     */
    private static ArrayList<NameValuePair> getParam(final Param param) {
        final ArrayList<NameValuePair> formData = new ArrayList<NameValuePair>();
        if (StringUtil.isNotEmpty(param.libraryID)) {
            formData.add(new NameValuePair("LibraryID", param.libraryID));
        }
        if (StringUtil.isNotEmpty(param.accessCode)) {
            formData.add(new NameValuePair("AccessCode", param.accessCode));
        }
        if (StringUtil.isNotEmpty(param.userID)) {
            formData.add(new NameValuePair("UserID", param.userID));
        }

        // DataCount
        formData.add(new NameValuePair("DataCount", String.valueOf(1)));
        // Record index appended to every content key; it must agree with the DataCount value sent
        // above. With i = 1, a fileType of 3 becomes FileType1=3 and a downloaded of true becomes
        // Downloaded1=true.
        int i = 1;
        if (StringUtil.isNotEmpty(param.downloadID)) {
            formData.add(new NameValuePair("DownloadID" + i,
                    param.downloadID));
        }
        if (StringUtil.isNotEmpty(param.contentsID)) {
            formData.add(new NameValuePair("ContentsID" + i,
                    param.contentsID));
        }
        // Numeric and boolean fields are checked only for null, so 0 and false are still sent,
        // whereas empty strings are dropped.
        if (param.fileType != null) {
            formData.add(new NameValuePair("FileType" + i,
                    String.valueOf(param.fileType)));
        }
        if (StringUtil.isNotEmpty(param.downloadDate)) {
            formData.add(new NameValuePair("DownloadDate" + i,
                    param.downloadDate));
        }
        if (StringUtil.isNotEmpty(param.lastAccessDate)) {
            formData.add(new NameValuePair("LastAccessDate" + i,
                    param.lastAccessDate));
        }
        if (StringUtil.isNotEmpty(param.lastModify)) {
            formData.add(new NameValuePair("LastModify" + i,
                    param.lastModify));
        }
        if (param.downloaded != null) {
            formData.add(new NameValuePair("Downloaded" + i,
                    String.valueOf(param.downloaded)));
        }
        if (StringUtil.isNotEmpty(param.labelID)) {
            formData.add(new NameValuePair("LabelID" + i, param.labelID));
        }
        if (StringUtil.isNotEmpty(param.labelName)) {
            formData.add(new NameValuePair("LabelName" + i, param.labelName));
        }
        if (StringUtil.isNotEmpty(param.labelLastModify)) {
            formData.add(new NameValuePair("LabelLastModify" + i,
                    param.labelLastModify));
        }
        if (param.licenseMaxSharedDevice != null) {
            formData.add(new NameValuePair("LicenseMaxSharedDevice" + i,
                    String.valueOf(param.licenseMaxSharedDevice)));
        }
        if (param.licenseMaxBrowse != null) {
            formData.add(new NameValuePair("LicenseMaxBrowse" + i,
                    String.valueOf(param.licenseMaxBrowse)));
        }
        if (param.licenseMaxPrint != null) {
            formData.add(new NameValuePair("LicenseMaxPrint" + i,
                    String.valueOf(param.licenseMaxPrint)));
        }
        if (StringUtil.isNotEmpty(param.licenseExpiry)) {
            formData.add(new NameValuePair("LicenseExpiry" + i,
                    param.licenseExpiry));
        }
        if (StringUtil.isNotEmpty(param.licenseInvalidPlatform)) {
            formData.add(new NameValuePair("LicenseInvalidPlatform" + i,
                    param.licenseInvalidPlatform));
        }
        if (param.licenseOffline != null) {
            formData.add(new NameValuePair("LicenseOffliine" + i,
                    String.valueOf(param.licenseOffline)));
        }
        if (param.decryptFileAllow != null) {
            formData.add(new NameValuePair("DecryptFileAllow" + i,
                    String.valueOf(param.decryptFileAllow)));
        }
        if (StringUtil.isNotEmpty(param.decryptFileEmbedData)) {
            formData.add(new NameValuePair("DecryptFileEmbedData" + i,
                    param.decryptFileEmbedData));
        }
        if (StringUtil.isNotEmpty(param.title)) {
            formData.add(new NameValuePair("Title" + i, param.title));
        }
        if (StringUtil.isNotEmpty(param.author)) {
            formData.add(new NameValuePair("Author" + i, param.author));
        }
        if (StringUtil.isNotEmpty(param.keywords)) {
            formData.add(new NameValuePair("Keywords" + i, param.keywords));
        }
        if (StringUtil.isNotEmpty(param.distributorName)) {
            formData.add(new NameValuePair("DistributorName" + i,
                    param.distributorName));
        }
        if (StringUtil.isNotEmpty(param.distributorURL)) {
            formData.add(new NameValuePair("DistributorUrl" + i,
                    param.distributorURL));
        }
        if (StringUtil.isNotEmpty(param.navigateMessage)) {
            formData.add(new NameValuePair("NavigateMessage" + i,
                    param.navigateMessage));
        }
        if (StringUtil.isNotEmpty(param.navigateURL)) {
            formData.add(new NameValuePair("NavigateUrl" + i,
                    param.navigateURL));
        }
        return formData;
    }

    /**
     * Reads the reply into a Response. parser.next() moves the parser to its first event before
     * BookendServerResponse.getResponseListRecursive collects the reply as a list of items, each a
     * list of name-value pairs. An item holding an Error-prefixed name becomes one ErrorInfo built
     * from the whole item. Otherwise Status and StatusDescription are copied, and a later value
     * overwrites an earlier one.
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

                // Matching is by prefix, so any name starting with Error takes this branch. The
                // whole item goes to ErrorInfo, and the break skips the rest of the item. As a
                // result only one ErrorInfo is added per item, and any Status that follows the
                // Error name in the same item is not read.
                if (name.startsWith("Error")) {
                    // Error
                    if (response.errorList == null) {
                        // Created lazily, so errorList stays null, not empty, when the reply has
                        // no error items.
                        response.errorList = new ArrayList<ErrorInfo>();
                    }
                    ErrorInfo error = ErrorInfo.getErrorFromNameValueList(item);
                    response.errorList.add(error);
                    break;

                } else if (name.equals("Status")) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric Status.
                    response.status = Integer.parseInt(value);
                } else if (name.equals("StatusDescription")) {
                    response.statusDescription = value;
                }
            }
        }
        return response;
    }

    /**
     * Treats 10000 as the only success value. Any other status throws ApiErrorException with the
     * description and the error list, which is null when the reply had no error items.
     */
    private static void checkStatus(Response response) throws ApiErrorException {
        // A reply without a Status fails as status 0.
        if (response.status == null || response.status != 10000) {
            throw new ApiErrorException(apiName, (response.status != null) ? response.status : 0,
                    response.statusDescription, response.errorList);
        }
    }



}
