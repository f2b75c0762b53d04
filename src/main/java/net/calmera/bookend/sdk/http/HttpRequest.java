/*
 * Sends one HTTP GET or POST through HttpURLConnection and then lets the caller read that same
 * response. sendRequest opens the connection, applies the timeouts, the caller's headers and an
 * X-Bookend-Info header built from AppSetting, and writes any POST body. It follows 301 and 302
 * redirects and retries by calling itself, and the last connection it opens is stored in
 * httpURLConnection. A send method must therefore be called before readResponseData,
 * getXmlPullParser or downloadToFile, which all read from that field. cancelReceive is volatile so
 * that another thread can stop downloadToFile during a transfer.
 */
package net.calmera.bookend.sdk.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import net.calmera.bookend.sdk.CancelException;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.DownloadFileInfo;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookend.sdk.util.XmlUtil;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// This class send HTTP requests.
//
public class HttpRequest {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Shared by sendRequest and the response readers; every send, including each recursive one,
     * replaces it, and only disconnect clears it.
     */
    private HttpURLConnection httpURLConnection;

    /**
     * Checked after each chunk in downloadToFile. sendRequest resets it to false, so a cancel set
     * before sending has no effect.
     */
    private volatile boolean cancelReceive = false;

    public void setCancelReceive(boolean cancelReceive) {
        this.cancelReceive = cancelReceive;
    }

    public boolean getCancelReceive() {
        return this.cancelReceive;
    }

    public HttpURLConnection sendGetRequest(String url, HttpRequestSetting setting) throws IOException, HttpErrorException {
        return sendRequest(url, Method.GET, null, null, setting);
    }

    public HttpURLConnection sendPostRequest(String url, HttpRequestSetting setting) throws IOException, HttpErrorException {
        return sendRequest(url, Method.POST, null, null, setting);
    }

    /**
     * Form body: createFormBodyData URL-encodes params, and the result is sent as UTF-8 bytes
     * under the form content type.
     */
    public HttpURLConnection sendPostRequest(String url, ArrayList<NameValuePair> params, HttpRequestSetting setting) throws IOException, HttpErrorException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(HEADER_CONTENT_TYPE, ContentType.APPLICATION_X_WWW_FORM_URLENCODED.getValue());

        String formdata = createFormBodyData(params);
        return sendRequest(url, Method.POST, formdata.getBytes("UTF-8"), headers, setting);
    }

    public HttpURLConnection sendPostRequest(String url, RequestBodyData data, HttpRequestSetting setting) throws IOException, HttpErrorException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(HEADER_CONTENT_TYPE, data.getContentType().getValue());

        return sendRequest(url, Method.POST, data.getContent(), headers, setting);
    }

    /**
     * Retries and redirects recurse with the same setting object, so retry_count is shared and
     * decremented across calls, and a caller-supplied HttpRequestSetting is changed by this call.
     */
    private HttpURLConnection sendRequest(String url, Method method, byte[] postdata, Map<String, String>headers, HttpRequestSetting setting) throws IOException, HttpErrorException {
        HttpURLConnection urlConnection = null;

        URL u = new URL(url);
        Logput.i("Request URL = " + u + ", method = " + method.getValue());

        // Reset for each request so that a cancel left over from an earlier download does not stop
        // this one.
        cancelReceive = false;
        if (setting == null) {
            setting = new HttpRequestSetting();
        }

        Logput.i("INFO : setting = " + setting.toString());

        urlConnection = (HttpURLConnection) u.openConnection();
        // writeRequestBody() and the response readers use the field
        httpURLConnection = urlConnection;
        // The setting timeouts are in seconds; for example, con_timeout 30 gives 30000 ms.
        urlConnection.setConnectTimeout(setting.con_timeout * 1000);
        urlConnection.setReadTimeout(setting.so_timeout * 1000);
        urlConnection.setRequestMethod(method.getValue());
        urlConnection.setUseCaches(false);

        switch (method) {
            case GET:
                urlConnection.setDoOutput(false);
                break;
            case POST:
                urlConnection.setDoOutput(true);
                break;
            default:
                // nop
                break;
        }

        urlConnection.setDoInput(true);

        // set header
        if(headers != null) {
            Logput.i("headers = " + headers);
            for (String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }
        }

        // The header value is "Bookend/" plus the app version, with the custom name in parentheses
        // appended when one is set.
        AppSetting as = AppSetting.getInstance();
        String ua = "Bookend/" + Util.getAppVer(as.app_context);
        if (StringUtil.isNotEmpty(as.custom_name)) {
            ua += " (" + as.custom_name + ")";
        }
        urlConnection.setRequestProperty("X-Bookend-Info", ua);

        // send request data
        while (setting.retry_count >= 0) {
            try {
                if (method == Method.POST) {
                    if (postdata != null) {
                        // Only the size: the body carries credentials (PIN, check code, access code).
                        Logput.i("request data (" + postdata.length + " bytes)");

                        // Fixed-length streaming must be set before the output stream is opened; a
                        // body is written only for a POST with data.
                        urlConnection.setFixedLengthStreamingMode(postdata.length);
                        writeRequestBody(postdata);
                    }
                }

                // getResponseCode connects if needed and throws IOException on network failure,
                // which the catch below treats as retryable while retries remain.
                int respCode = urlConnection.getResponseCode();
                Logput.i("response code = " + respCode);
                // A 200 ends the loop and returns this connection. Any other code, such as 404,
                // falls through to a retry or, with no retries left, to HttpErrorException.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    break;
                }
                else if (respCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        respCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // redirect
                    String location = urlConnection.getHeaderField("Location");
                    // Location is resolved as sent against the current URL, so a relative value
                    // keeps the scheme and host.
                    URL next = new URL(u, location);  // Deal with relative URLs
                    Logput.v("redirectUrl=" + next + ", url=" + u);
                    // A redirect resends with the same method, body and headers and does not use
                    // up a retry.
                    return sendRequest(next.toExternalForm(), method, postdata, headers, setting);
                }

                if (setting.retry_count > 0) {
                    // NOP
                }
                else {
                    throw new HttpErrorException("HTTP Error: " + u, respCode);
                }
            }
            catch (IOException e) {
                if (setting.retry_count > 0) {
                    Logput.i("Ignored exception for retry: " + e.getMessage(), e);
                }
                else {
                    throw e;
                }
            }

            // With retry_count 2 and repeated failures there are three attempts: a sleep follows
            // each of the first two, and the third, with count 0, throws. retry_interval is in
            // seconds.
            if (setting.retry_count > 0) {
                Logput.i("FAIL : retry = " + setting.retry_count);
                Util.sleep(setting.retry_interval * 1000);
            }

            setting.retry_count--;
            // A connection is used once: the retry goes out on a new one.
            return sendRequest(url, method, postdata, headers, setting);
        }

        // Reached after a 200. If retry_count is already negative on entry, the loop is skipped
        // and the connection is returned without being sent.
        return urlConnection;
    }

    /**
     * Closing the stream after the write completes the fixed-length body before the response is
     * read.
     */
    private void writeRequestBody(byte[] data) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(httpURLConnection.getOutputStream());
        try {
            out.write(data);
        }
        finally {
            Util.closeStream(out);
        }
    }

    /**
     * Reads the whole body of the last send into memory through a 40 KB (40960-byte) copy buffer
     * and closes the stream afterwards.
     */
    public byte[] readResponseData() throws IOException {
        BufferedInputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Util.copyStream(in, os, 40 * 1024);
            return os.toByteArray();
        }
        finally {
            Util.closeStream(in);
        }
    }

    /**
     * Also clears the field, so any later read needs a new send; only the cancel path calls it.
     */
    private void disconnect() {
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
            httpURLConnection = null;
        }
    }

    public XmlPullParser getXmlPullParser() throws IOException, XmlPullParserException {
        XmlPullParser parser = null;

        byte[] data = readResponseData();

        // A body that XmlUtil does not see as XML is taken as zlib-compressed and inflated before
        // parsing.
        if (! XmlUtil.isXmlData(data)) {
            InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Util.copyStream(inflater, os, 4096);
            data = os.toByteArray();
        }

        InputStream in = new ByteArrayInputStream(data);
        // The parser decodes the data as UTF-8, while this debug log uses the platform default
        // charset.
        Logput.d("respone data = " + new String(data));

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(in, "UTF-8");

        return  parser;
    }

    public void downloadToFile(File file, int bufsize, HttpRequestCallback callback, Object userData) throws IOException, CancelException {
        long totalContentSize;

        long countReceiveSize = 0;

        // getContentLength returns -1 when the length is unknown; that value feeds the percent
        // guard and DownloadFileInfo.
        totalContentSize = httpURLConnection.getContentLength();
        BufferedInputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
        // Opening with append false truncates any existing file.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false), bufsize);
        try {
            byte buf[] = new byte[bufsize];
            try {
                for (; ; ) {
                    int len = in.read(buf);
                    if (len == -1)
                        break;
                    out.write(buf, 0, len);

                    countReceiveSize += len;

                    // Without a Content-Length (-1) the share received is unknown: 0.
                    int percent = (totalContentSize > 0) ? (int)(countReceiveSize * 100 / totalContentSize) : 0;
                    percent = (percent < 100) ? percent : 100;
                    if (callback != null) {
                        callback.onProcess(percent, new DownloadFileInfo(countReceiveSize, totalContentSize), "", userData);
                    }

                    // Cancel is checked only after a chunk has been written and reported. The
                    // streams are closed and nulled here before the finally block runs, and the
                    // partial file is deleted.
                    if (cancelReceive) {
                        // close everything and remove the partial file
                        try {
                            Util.closeStream(in);
                            in = null;

                            Util.closeStream(out);
                            out = null;

                            disconnect();

                            file.delete();
                        }
                        catch (Exception e) {
                            Logput.e("ignore error", e);
                        }
                        throw new CancelException();
                    }
                }
            } catch (ProtocolException e) {
                // Ignore a protocol error once (almost) all data has been received
                if (countReceiveSize < totalContentSize - 1) {
                    // With 10000 bytes expected, an error after 9999 bytes is logged and ignored,
                    // while one after 9998 is rethrown. With a length of -1 the test is never
                    // true, so the error is always ignored.
                    throw e;
                }
                else {
                    Logput.w("Ignroed exception", e);
                }
            }

            // Flushed on normal completion and after an ignored protocol error, before the finally
            // block closes the streams.
            out.flush();
        } finally {
            Util.closeStream(in);
            Util.closeStream(out);
        }
    }

    /**
     * Joins name=value pairs with &, each side URL-encoded as UTF-8 so that spaces become +. For
     * example, (a, "x y") and (b, "1") give a=x+y&b=1, and an empty list gives an empty string.
     */
    public static String createFormBodyData(ArrayList<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuffer buff = new StringBuffer();
        for (int idx = 0; idx < params.size(); idx++) {
            if (idx != 0) {
                buff.append("&");
            }
            NameValuePair nvp = params.get(idx);
            buff.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
            buff.append("=");
            buff.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
        }

        return buff.toString();
    }
}
