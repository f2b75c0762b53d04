/*
 * Calls the Activate2 server API: exec turns a Param into request pairs, sends them through
 * BookendServerRequest, parses the XML reply into a Response with status, description, user ID and
 * access code, and throws ApiErrorException unless the status is 20000. The reply is logged before
 * the status check, so failed replies also reach the log.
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
 * アクティベートを行います。
 */
public class Activate2 {
	/**
	 * Sent as the API name to BookendServerRequest and reported in ApiErrorException.
	 */
	private static final String apiName = "Activate2";
	
	/**
	 * APIを実行します。
	 * @param param		APIのパラメータ
	 * @param timeout	通信タイムアウト
	 * @param setting	ネットワークの設定
	 * @return 			APIの実行結果
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ApiErrorException 
	 * @throws HttpErrorException 
	 */
	public static Response exec(Param param, int timeout, NetworkSetting setting) throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		// APIに渡すパラメータの生成
		ArrayList<NameValuePair> nameValuePairs = getParam(param);
		// Logs the pairs after unset fields were dropped, so the log shows only the pairs that
		// will be sent.
		Logput.d("Parameters: " + nameValuePairs.toString());
		
		// APIの実行
		HttpRequest request = BookendServerRequest.exec(
				apiName,
				timeout,
				setting,
				nameValuePairs);
		
		// レスポンスの取得
		Response response = getResponse(request);
		
		// 返却値をLogputに出力
		Logput.d(response.toString());
		
		// APIが正常に実行されたかチェック
		checkStatus(response);
		
		// Reached only when the status is 20000; any other status has already thrown
		// ApiErrorException.
		return response;
	}
	
	/**
	 * 引数指定されたオブジェクトのパラメータをフィールドに設定するNameValuePairに格納します。
	 * @param param
	 * @return
	 */
	private static ArrayList<NameValuePair> getParam(Param param) {
		// Builds the request pairs in the fixed order LibraryID, OwnerID, UserID, skipping each
		// unset field. Example: libraryID "L1", ownerID 3 and userID null produce LibraryID=L1 and
		// OwnerID=3 only.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (StringUtil.isNotEmpty(param.libraryID)) {
			nameValuePairs.add(new NameValuePair("LibraryID", param.libraryID));
		}
		// ownerID is an Integer so that null means not sent; 0 is still sent as "0".
		if (param.ownerID != null) {
			nameValuePairs.add(new NameValuePair("OwnerID", String.valueOf(param.ownerID)));
		}
		if (StringUtil.isNotEmpty(param.userID)) {
			nameValuePairs.add(new NameValuePair("UserID", param.userID));
		}

		return nameValuePairs;
	}

	/**
	 * HttpRequestオブジェクトからレスポンスを取得します。
	 * @param request
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static Response getResponse(HttpRequest request) throws IOException, XmlPullParserException {
		HashMap<String, String> responseHashMap = BookendServerResponse.getResponseHashMap(request.getXmlPullParser());
		Response response = new Response();
		// A missing or non-numeric Status makes Integer.parseInt throw NumberFormatException,
		// which is unchecked and leaves exec without being declared.
		response.status             = Integer.parseInt(responseHashMap.get("Status"));
		response.statusDescription  = responseHashMap.get("StatusDescription");
		// UserID and AccessCode are null when the reply lacks them; nothing here requires them.
		response.userID             = responseHashMap.get("UserID");
		response.accessCode         = responseHashMap.get("AccessCode");
		
		return response;
	}
	
	/**
	 * APIの正常実行をチェックします。
	 * @param response
	 * @throws ApiErrorException
	 */
	private static void checkStatus(Response response) throws ApiErrorException {
		// Compares the unboxed status; 20000 is the only value this API treats as success.
		if (response.status != 20000) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
	}

	/**
	 * レスポンスの値を格納します。
	 */
	public static class Response {
		public Integer  status;
		public String   statusDescription;
		public String   userID;
		public String   accessCode;
		
		@Override
		public String toString() {
			return "Response ["
						+ "status=" + status
						+ ", statusDescription=" + statusDescription
						+ ", userID=" + userID
						+ ", accessCode=" + accessCode
						+ "]";
		}
	}
	
	/**
	 * APIのパラメータを格納します。
	 */
	public static class Param {
		public String  libraryID;
		public String  userID;
		public Integer ownerID;
		
		@Override
		public String toString() {
			return "Param ["
					+ "libraryID=" + libraryID
					+ ", userID=" + userID
					+ ", ownerID=" + ownerID
					+ "]";
		}
	}	
}
