/*
 * Looks up, through BookendServerRequest, the current server-side version for a program and client
 * version, and returns whether an update is forced and where to get it. The convenience exec fills
 * a Param with a fixed OS value and device details, then hands it to exec(Param, ...). That method
 * turns the set fields into name-value pairs, sends them, parses the XML reply into a Response,
 * logs it and only then checks the status code. A failing reply is therefore still logged before
 * ApiErrorException is thrown. The only shared state is the constant apiName.
 */
package net.calmera.bookend.sdk.server.api;

import android.os.Build;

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
 * バージョン確認 API を実行します。
 *
 * ＜API 名＞
 * GetVersion
 *
 * ＜概要＞
 * 指定のバージョンを確認して、新しいバージョンがあるかどうかを返します。
 */
public class GetVersion {
    
    /**
     * Sent as the API name to BookendServerRequest.exec and also reported in ApiErrorException, so
     * one change renames both.
     */
    private static final String apiName = "GetVersion";
    
    /**
     * GetVersion を実行します。
     * @param program プログラム種別
     * @param version クライアント側のバージョン
     * @param libraryID ライブラリ ID
     * @param token 端末トークン
     * @param setting 接続に関する設定
     * @return サーバからの結果のデータ
     * @throws IOException 
     * @throws XmlPullParserException 
     * @throws ApiErrorException 
     * @throws HttpErrorException 
     */
    public static Response exec(String program, String version, String libraryID, String token, int environment, NetworkSetting setting)
            throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
        Param param = new Param();
        param.program = program;
        // This overload always sends "ANDROID" as the OS; a caller needing another value must
        // build a Param and use the other exec.
        param.os = "ANDROID";
        // Joins the device name and OS release with a comma, e.g. device "foo" on release "13"
        // gives "foo,13".
        param.osVersion  = Build.DEVICE + "," + Build.VERSION.RELEASE;
        param.version = version;
        param.libraryID = libraryID;
        param.token = token;
        // environment and setting are passed through unchanged.
        return exec(param, environment, setting);
    }
    
    /**
     * GetVersion を実行します。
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
        // Fields that StringUtil.isNotEmpty rejects are left out of the list, so the server only
        // receives what was set.
        ArrayList<NameValuePair> paramList = getParam(param);
        Logput.d("Parameters: " + paramList.toString());
        // Network and HTTP failures are thrown from here, before any status check runs.
        Response result = getResponse(BookendServerRequest.exec(apiName, environment, setting, paramList));
        Logput.d(result.toString());
        // The check comes after logging, so a rejected result is still visible in the debug log.
        checkStatus(result);
        return result;
    }
    
    /**
     * GetVersion の実行パラメータ
     */
    public static class Param {
        
        /** プログラム種別 */
        public String program;
        
        /** OS 種別 */
        public String os;
        
        /** OS バージョン*/
        public String osVersion;
        
        /** クライアント側のバージョン */
        public String version;
        
        /** ライブラリ ID */
        public String libraryID;
        
        /** 端末トークン */
        public String token;
        
        /**
         * Prints all six fields in declaration order, null ones included.
         */
        @Override
        public String toString() {
            return "Param{" +
                    "program='" + program + '\'' +
                    ", os='" + os + '\'' +
                    ", osVersion='" + osVersion + '\'' +
                    ", version='" + version + '\'' +
                    ", libraryID='" + libraryID + '\'' +
                    ", token='" + token + '\'' +
                    '}';
        }
    }
    
    /**
     * GetVersion の実行結果データ
     */
    public static class Response {
        
        /** ステータスコード */
        public Integer status;
        
        /** ステータス文字列 */
        public String statusDescription;
        
        /** Bookend サーバ上で最新版となっているバージョン */
        public String version;
        
        /** アップデートの際に参照すべき URL */
        public String referURL;
        
        /** アップデートデータのダウンロード先 URL */
        public String downloadURL;
        
        /** 強制アップデートかどうか */
        public Boolean forceUpdate;
        
        /**
         * This is the text exec writes to the debug log for each reply.
         */
        @Override
        public String toString() {
            return "Response [status=" + status + ", statusDescription="
                    + statusDescription + ", version=" + version + ", referURL="
                    + referURL + ", downloadURL=" + downloadURL
                    + ", forceUpdate=" + forceUpdate + "]";
        }
    }
    
    /**
     * パラメータのリストを取得します。
     * @param param API の実行パラメータ
     * @return パラメータのリスト
     */
    private static ArrayList<NameValuePair> getParam(Param param) {
        // Pairs are added in a fixed order: Program, OS, OSVersion, Version, LibraryID, Token.
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        if (StringUtil.isNotEmpty(param.program))
            list.add(new NameValuePair(ParamName.PROGRAM, param.program));
        if (StringUtil.isNotEmpty(param.os))
            list.add(new NameValuePair(ParamName.OS, param.os));
        if (StringUtil.isNotEmpty(param.osVersion))
            list.add(new NameValuePair(ParamName.OS_VERSION, param.osVersion));
        if (StringUtil.isNotEmpty(param.version))
            list.add(new NameValuePair(ParamName.VERSION, param.version));
        if (StringUtil.isNotEmpty(param.libraryID))
            list.add(new NameValuePair(ParamName.LIBRARY_ID, param.libraryID));
        if (StringUtil.isNotEmpty(param.token))
            list.add(new NameValuePair(ParamName.TOKEN, param.token));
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
        // Response values are looked up by plain string keys in the map built from the XML parser.
        HashMap<String, String> map = BookendServerResponse.getResponseHashMap(request.getXmlPullParser());
        Response result = new Response();
        // If "Status" is missing or not numeric, Integer.parseInt throws an unchecked
        // NumberFormatException, so exec fails with that instead of ApiErrorException.
        result.status = Integer.parseInt(map.get("Status"));
        result.statusDescription = map.get("StatusDescription");
        // The key is ParamName.VERSION ("Version"), the same name used for the request parameter;
        // the other keys here are literals.
        result.version = map.get(ParamName.VERSION);
        result.referURL = map.get("ReferURL");
        result.downloadURL = map.get("DownloadURL");
        // Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
        // forceUpdate is never null after this.
        result.forceUpdate = Boolean.parseBoolean(map.get("ForceUpdate"));
        return result;
    }
    
    /**
     * 実行結果のステータスコードを確認します。
     * 正常を示すステータスコード以外の場合は ApiErrorException を投げます。
     * @param result 実行結果
     * @throws ApiErrorException 
     */
    private static void checkStatus(Response result) throws ApiErrorException {
        // 40000 is the only status accepted here. The Integer is unboxed, which is safe because
        // parseInt always set it.
        if (result.status == 40000)
            return;
        throw new ApiErrorException(apiName, result.status, result.statusDescription);
    }
}
