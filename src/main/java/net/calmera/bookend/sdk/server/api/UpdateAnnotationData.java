/*
 * Uploads the annotation data of one download to the UpdateAnnotationData API as a single
 * octet-stream body. exec turns the Param fields into form text with
 * HttpRequest.createFormBodyData and appends a newline byte and the raw annotation bytes. It sends
 * that body through BookendServerRequest and reads Status and StatusDescription from the reply as
 * a flat map. checkStatus accepts only 19200. The keys here carry no index suffix, and the call
 * sends no DataCount and keeps no error list.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.ContentType;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.http.RequestBodyData;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.BookendServerResponse;
import net.calmera.bookend.sdk.util.ByteUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * アノテーションデータ更新
 *
 */
public class UpdateAnnotationData {

    private static final String apiName = "UpdateAnnotationData";

    /**
     * Each field is sent only when set: strings when StringUtil.isNotEmpty accepts them, and
     * delete as true or false when non-null.
     */
    public static class Param {

        public String libraryID;
        public String accessCode;
        public String downloadID;
        public String updated;

        // 必須では無い
        public Boolean delete;

        @Override
        public String toString() {
            return "Param [libraryID=" + libraryID + ", accessCode="
                    + accessCode + ", downloadID=" + downloadID + ", updated="
                    + updated + ", delete=" + delete + "]";
        }
    }

    public static class Response {

        public Integer status;                         // Status
        public String statusDescription;               // StatusDescription

        @Override
        public String toString() {
            return "Response [status=" + status + ", statusDescription="
                    + statusDescription + "]";
        }
    }

    /**
     * Builds the body as the form text encoded in UTF-8, followed by byte 0x0a and the annotation
     * bytes only when annotationData is non-null. With a null array the body is just the form
     * text. For example, LibraryID and DownloadID plus 3 annotation bytes give the form text, one
     * newline byte, then those 3 bytes.
     */
    public static Response exec(final Param param,
                                final byte[] annotationData,
                                final int environment,
                                final NetworkSetting networkSetting) throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {

        // Logs the Param, accessCode included, together with the annotation bytes rendered by
        // ByteUtil.toString.
        Logput.d("Parameters: " + param.toString() + ", annotData: " + ByteUtil.toString(annotationData));

        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        // write parameter text (文字列情報だけを先に)
        final ArrayList<NameValuePair> formData = getParam(param);
        final String formText = HttpRequest.createFormBodyData(formData);
        data.write(formText.getBytes("UTF-8"));

        // write annotation data (先の文字列パラメータと合わせる為に、asciiの改行が必要なのだ)
        if (annotationData != null) {
            data.write(0x0a); // new line
            data.write(annotationData);
        }

        // wrap as octet-stream body
        final RequestBodyData body = new RequestBodyData(ContentType.APPLICATION_OCTET_STREAM, data.toByteArray());

        final HttpRequest request = BookendServerRequest.exec(apiName, environment, networkSetting, body);

        final Response response = getResponse(request);

        Logput.d(response.toString());

        checkStatus(response);

        return response;
    }

    /**
     * Emits keys without a suffix in the order LibraryID, AccessCode, DownloadID, Updated, Delete,
     * skipping any field that is not set.
     */
    private static ArrayList<NameValuePair> getParam(final Param param) {
        final ArrayList<NameValuePair> formData = new ArrayList<NameValuePair>();

        if (StringUtil.isNotEmpty(param.libraryID)) {
            formData.add(new NameValuePair("LibraryID", param.libraryID));
        }
        if (StringUtil.isNotEmpty(param.accessCode)) {
            formData.add(new NameValuePair("AccessCode", param.accessCode));
        }
        if (StringUtil.isNotEmpty(param.downloadID)) {
            formData.add(new NameValuePair("DownloadID", param.downloadID));
        }
        if (StringUtil.isNotEmpty(param.updated)) {
            formData.add(new NameValuePair("Updated", param.updated));
        }
        // 必須では無い
        if (param.delete != null) {
            formData.add(new NameValuePair("Delete", String.valueOf(param.delete)));
        }
        return formData;
    }

    /**
     * Works from the flat map returned by getResponseHashMap, so the parser is not advanced here
     * and items are not grouped. Only Status and StatusDescription are read; any Error entries in
     * the reply go unused.
     */
    private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
        final Response response = new Response();

        // parse XML
        XmlPullParser parser = request.getXmlPullParser();

        HashMap<String, String> map = BookendServerResponse.getResponseHashMap(parser);
        response.status = Integer.parseInt(map.get("Status"));
        response.statusDescription = map.get("StatusDescription");

        return response;
    }

    /**
     * 19200 is the only accepted status. The exception carries the status and description but no
     * error list.
     */
    private static void checkStatus(Response response) throws ApiErrorException {
        if (response.status != 19200) {
            throw new ApiErrorException(apiName, response.status, response.statusDescription);
        }
    }

}
