/*
 * Registers a redeem code through BookendServerRequest under a path-style API name, and returns
 * the activation type and subscription name. Unlike the XML-based calls, it reads the whole reply
 * body as bytes, decodes it as UTF-8 and parses it as JSON. A missing status becomes -1, so it
 * ends in ApiErrorException rather than a parse exception. Success here is status 0. Only the
 * Param overload exists, and its int index goes in the second argument of
 * BookendServerRequest.exec.
 */
package net.calmera.bookend.sdk.server.api;

import java.io.IOException;
import java.util.ArrayList;

import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookendlib.Logput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リデームコードを登録する API を実行します。
 */
public class RegistRedeemCode {

    /**
     * A path rather than a bare name; it is also the API name that ApiErrorException reports.
     */
    private static final String apiName = "owner/redeem/v1/register";

    /**
     * RegistRedeemCode を実行します。
     * @param param API の実行パラメータ
     * @param setting 接続に関する設定
     * @return サーバからの結果のデータ
     * @throws IOException
     * @throws JSONException
     * @throws ApiErrorException
     * @throws HttpErrorException
     */
    public static Response exec(Param param, int index, NetworkSetting setting)
            throws IOException, JSONException, ApiErrorException, HttpErrorException {
        ArrayList<NameValuePair> paramList = getParam(param);
        Logput.d("Parameters: " + paramList.toString());
        // index fills the argument slot that the other API classes use for their environment.
        Response result = getResponse(BookendServerRequest.exec(apiName, index, setting, paramList));
        Logput.d(result.toString());
        checkStatus(result);
        return result;
    }

    /**
     * RegistRedeemCode の実行パラメータ
     */
    public static class Param {

        /** ライブラリ ID */
        public String libraryID;

        /** ユーザ ID */
        public String userID;

        /** アクセスコード */
        public String accessCode;

        /** 認証用コード */
        public String code;

        /** 名前 */
        public String name;

        @Override
        public String toString() {
            return "Param{" +
                    "libraryID='" + libraryID + '\'' +
                    ", userID='" + userID + '\'' +
                    ", accessCode='" + accessCode + '\'' +
                    ", code='" + code + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * RegistRedeemCode の実行結果データ
     */
    public static class Response {

        /** ステータスコード */
        public Integer status;

        /** ステータス文字列 */
        public String statusDescription;

        /** アクティベートタイプ */
        public int type;

        /** サブスクリプション名 */
        public String subscriptionName;

        @Override
        public String toString() {
            return "Response{" +
                    "status=" + status +
                    ", statusDescription='" + statusDescription + '\'' +
                    ", type=" + type +
                    ", subscriptionName='" + subscriptionName + '\'' +
                    '}';
        }
    }

    /**
     * パラメータのリストを取得します。
     * @param param API の実行パラメータ
     * @return パラメータのリスト
     */
    private static ArrayList<NameValuePair> getParam(Param param) {
        // Pairs are added in order LibraryID, UserID, AccessCode, Code, Name, skipping values that
        // StringUtil.isNotEmpty rejects.
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        if (StringUtil.isNotEmpty(param.libraryID))
            list.add(new NameValuePair(ParamName.LIBRARY_ID, param.libraryID));

        if (StringUtil.isNotEmpty(param.userID))
            list.add(new NameValuePair(ParamName.USER_ID, param.userID));

        if (StringUtil.isNotEmpty(param.accessCode))
            list.add(new NameValuePair(ParamName.ACCESS_CODE, param.accessCode));

        if (StringUtil.isNotEmpty(param.code))
            list.add(new NameValuePair(ParamName.CODE, param.code));

        if (StringUtil.isNotEmpty(param.name))
            list.add(new NameValuePair(ParamName.NAME, param.name));

        return list;
    }

    /**
     * 実行結果データを取得します。
     * @param request サーバからのレスポンスデータ
     * @return 実行結果データ
     * @throws IOException
     * @throws JSONException
     */
    private static Response getResponse(HttpRequest request)
            throws IOException, JSONException {

        byte[] responseData = request.readResponseData();

        // A body that is not a JSON object throws JSONException, which exec declares.
        JSONObject json = new JSONObject(new String(responseData, "UTF-8"));

        Response result = new Response();

        // optInt gives -1 when Status is absent or not convertible to a number, so checkStatus
        // then throws ApiErrorException with status -1.
        result.status = json.optInt("Status", -1);
        // statusDescription falls back to an empty string rather than null.
        result.statusDescription = json.optString("StatusDescription", "");

        // If "Redeem" is present but not an object, getJSONObject throws JSONException.
        if (json.has("Redeem")) {
            JSONObject redeem = json.getJSONObject("Redeem");
            // type keeps the int default 0 when Redeem is absent, and becomes -1 when Redeem has
            // no type, so the two cases stay distinguishable.
            result.type = redeem.optInt("type", -1);
        }

        if (json.has("SubscriptionGroup")) {
            JSONObject subscriptionGroup = json.getJSONObject("SubscriptionGroup");
            // optString without a default returns an empty string when the key is missing, so
            // subscriptionName is null only when SubscriptionGroup is absent.
            result.subscriptionName = subscriptionGroup.optString("subscriptionName");
        }

        return result;
    }

    /**
     * 実行結果のステータスコードを確認します。
     * 正常を示すステータスコード以外の場合は ApiErrorException を投げます。
     * @param result 実行結果
     * @throws net.calmera.bookend.sdk.server.api.ApiErrorException
     */
    private static void checkStatus(Response result) throws ApiErrorException {
        // 0 is the only status accepted, unlike the five-digit codes the XML-based APIs check.
        if (result.status == 0)
            return;
        throw new ApiErrorException(apiName, result.status, result.statusDescription);
    }
}
