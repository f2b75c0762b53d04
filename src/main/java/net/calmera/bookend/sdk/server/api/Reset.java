/*
 * Asks the server, through BookendServerRequest, to reset a library, with an optional all-reset
 * flag. exec builds name-value pairs from Param, sends them, parses the XML reply into a status
 * and description, logs the result and requires status 22000. A failing reply is logged before
 * ApiErrorException is thrown. The only shared state is apiName.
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
 * リセット API を実行します。
 *
 * ＜API 名＞
 * Reset
 */
public class Reset {
    
    /**
     * Used both as the API name sent to the server and in ApiErrorException.
     */
    private static final String apiName = "Reset";
    
    /**
     * Reset を実行します。
     * @param param API の実行パラメータ
     * @param setting 接続に関する設定
     * @return サーバからの結果のデータ
     * @throws IOException 
     * @throws XmlPullParserException 
     * @throws ApiErrorException 
     * @throws HttpErrorException 
     */
    public static Response exec(Param param, int environment, NetworkSetting setting)
            throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
        ArrayList<NameValuePair> paramList = getParam(param);
        Logput.d("Parameters: " + paramList.toString());
        Response result = getResponse(BookendServerRequest.exec(apiName, environment, setting, paramList));
        Logput.d(result.toString());
        checkStatus(result);
        return result;
    }
    
    /**
     * Reset の実行パラメータ
     */
    public static class Param {
        
        public String libraryID;

        /**
         * null leaves AllReset out of the request; true or false is sent as text.
         */
        public Boolean allReset;
        
        @Override
        public String toString() {
            return "Param [libraryID=" + libraryID + ", allReset=" + allReset
                    + "]";
        }
    }
    
    /**
     * Reset の実行結果データ
     */
    public static class Response {
        
        public Integer status;
        
        public String statusDescription;
        
        @Override
        public String toString() {
            return "Response [status=" + status + ", statusDescription="
                    + statusDescription + "]";
        }
    }
    
    /**
     * パラメータのリストを取得します。
     * @param param API の実行パラメータ
     * @return パラメータのリスト
     */
    private static ArrayList<NameValuePair> getParam(Param param) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        // libraryID is sent only when StringUtil.isNotEmpty accepts it.
        if (StringUtil.isNotEmpty(param.libraryID))
            list.add(new NameValuePair(ParamName.LIBRARY_ID, param.libraryID));
        if (param.allReset != null)
            list.add(new NameValuePair(ParamName.ALL_RESET, String.valueOf(param.allReset)));
        return list;
    }
    
    /**
     * 実行結果データを取得します。
     * @param request サーバからのレスポンスデータ
     * @return 実行結果データ
     * @throws IOException 
     * @throws XmlPullParserException 
     */
    private static Response getResponse(HttpRequest request)
            throws IOException, XmlPullParserException {
        HashMap<String, String> map = BookendServerResponse.getResponseHashMap(request.getXmlPullParser());
        Response result = new Response();
        // A missing or non-numeric Status throws NumberFormatException here, so exec ends without
        // reaching checkStatus.
        result.status = Integer.parseInt(map.get("Status"));
        result.statusDescription = map.get("StatusDescription");
        return result;
    }

    /**
     * 実行結果のステータスコードを確認します。
     * 正常を示すステータスコード以外の場合は ApiErrorException を投げます。
     * @param result 実行結果
     * @throws ApiErrorException 
     */
    private static void checkStatus(Response result) throws ApiErrorException {
        // 22000 is the only status accepted for this API.
        if (result.status == 22000)
            return;
        throw new ApiErrorException(apiName, result.status, result.statusDescription);
    }
}
