/*
 * Registers a mail address for a user through BookendServerRequest and returns the check code,
 * user ID and address from the XML reply. The convenience exec fills a Param, taking the language
 * from Util.getLanguage and boxing the owner number. It then delegates to exec(Param, ...), which
 * builds the pairs, sends them, parses and logs the reply, and requires status 71000.
 * Wrapper-typed Param fields use null to mean "do not send". The only shared state is apiName.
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
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookendlib.Logput;

import org.xmlpull.v1.XmlPullParserException;

/**
 * メールアドレスを登録する API を実行します。
 *
 * ＜API 名＞
 * RegistMailAddress2
 */
public class RegistMailAddress2 {
    
    /**
     * Used both as the API name sent to the server and in ApiErrorException.
     */
    private static final String apiName = "RegistMailAddress2";
    
    /**
     * RegistMailAddress2 を実行します。
     * @param userID ユーザ ID
     * @param mailAddress メールアドレス
     * @param update 更新かどうか
     * @param ownerID オーナー ID
     * @param setting 接続に関する設定
     * @return サーバからの結果のデータ
     * @throws IOException 
     * @throws XmlPullParserException 
     * @throws ApiErrorException 
     * @throws HttpErrorException 
     */
    public static Response exec(String userID, String mailAddress, Boolean update, int ownerID, int environment,
            NetworkSetting setting)
            throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
        Param param = new Param();
        param.userID = userID;
        param.mailAddress = mailAddress;
        // update may be null, in which case getParam leaves the Update parameter out.
        param.update = update;
        // This overload always takes the language from Util.getLanguage; to send another one,
        // build a Param directly.
        param.language = Util.getLanguage();
        // The int is boxed into an Integer, so on this path ownerID is never null and is always
        // sent, even when it is 0.
        param.ownerID = ownerID;
        return exec(param, environment, setting);
    }
    
    /**
     * RegistMailAddress2 を実行します。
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
        // Empty strings and null wrappers are dropped before sending.
        ArrayList<NameValuePair> paramList = getParam(param);
        Logput.d("Parameters: " + paramList.toString());
        Response result = getResponse(BookendServerRequest.exec(apiName, environment, setting, paramList));
        Logput.d(result.toString());
        checkStatus(result);
        return result;
    }

    /**
     * RegistMailAddress2 の実行パラメータ
     */
    public static class Param {

        /**
         * Sent only when StringUtil.isNotEmpty accepts it.
         */
        public String userID;

        public String mailAddress;

        public Boolean update;

        public String language;

        /**
         * An Integer rather than an int, so that null can leave OwnerID out of the request.
         */
        public Integer ownerID;
        
        @Override
        public String toString() {
            return "Param [userID=" + userID + ", mailAddress=" + mailAddress
                    + ", update=" + update + ", language=" + language
                    + ", ownerID=" + ownerID + "]";
        }
    }

    /**
     * RegistMailAddress2 の実行結果データ
     */
    public static class Response {

        public Integer status;

        public String statusDescription;

        public String checkCode;

        public String userID;

        public String mailAddress;
        
        @Override
        public String toString() {
            return "Response [status=" + status + ", statusDescription="
                    + statusDescription + ", checkCode=" + checkCode
                    + ", userID=" + userID + ", mailAddress=" + mailAddress
                    + "]";
        }
    }
    
    /**
     * パラメータのリストを取得します。
     * @param param API の実行パラメータ
     * @return パラメータのリスト
     */
    private static ArrayList<NameValuePair> getParam(Param param) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        // userID and mailAddress are filtered with isNotEmpty, but language is checked only for
        // null, so an empty language string is still sent.
        if (StringUtil.isNotEmpty(param.userID))
            list.add(new NameValuePair(ParamName.USER_ID, param.userID));
        if (StringUtil.isNotEmpty(param.mailAddress))
            list.add(new NameValuePair(ParamName.MAIL_ADDRESS, param.mailAddress));
        if (param.update != null)
            list.add(new NameValuePair(ParamName.UPDATE, Boolean.toString(param.update)));
        if (param.language != null)
            list.add(new NameValuePair(ParamName.LANGUAGE, param.language));
        if (param.ownerID != null)
            list.add(new NameValuePair(ParamName.OWNER_ID, String.valueOf(param.ownerID)));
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
        // A missing or non-numeric Status makes Integer.parseInt throw NumberFormatException
        // before checkStatus can run.
        result.status = Integer.parseInt(map.get("Status"));
        result.statusDescription = map.get("StatusDescription");
        // The reply keys are the same ParamName strings used for requests, so renaming a constant
        // affects both directions.
        result.checkCode = map.get(ParamName.CHECK_CODE);
        result.userID = map.get(ParamName.USER_ID);
        result.mailAddress = map.get(ParamName.MAIL_ADDRESS);
        return result;
    }

    /**
     * 実行結果のステータスコードを確認します。
     * 正常を示すステータスコード以外の場合は ApiErrorException を投げます。
     * @param result 実行結果
     * @throws ApiErrorException 
     */
    private static void checkStatus(Response result) throws ApiErrorException {
        // 71000 is the only status accepted for this API.
        if (result.status == 71000)
            return;
        throw new ApiErrorException(apiName, result.status, result.statusDescription);
    }
}
