/*
 * Calls the BookendPIN2 server API: exec turns a Param of PIN, user ID, check code and owner ID
 * into request pairs and sends them through BookendServerRequest. It then parses status,
 * description, user ID and PIN from the XML reply, and throws ApiErrorException unless the status
 * is 60000.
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
 * PINコードを使用してユーザIDを取得します。
 */
public class BookendPIN2 {
	/**
	 * Names the API for BookendServerRequest and ApiErrorException.
	 */
	private static final String apiName = "BookendPIN2";
	
	/**
	 * APIを実行します。
	 * @param param		APIのパラメータ
	 * @param environment	接続環境
	 * @param setting	ネットワークの設定
	 * @return 			APIの実行結果
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ApiErrorException 
	 * @throws HttpErrorException 
	 */
	public static Response exec(Param param, int environment, NetworkSetting setting) throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		// APIに渡すパラメータの生成
		ArrayList<NameValuePair> nameValuePairs = getParam(param);
		// The PIN and check code are left out of the log.
		Logput.d("Parameters: userID=" + param.userID + ", ownerID=" + param.ownerID);
		
		// APIの実行
		HttpRequest request = BookendServerRequest.exec(
				apiName,
				environment,
				setting,
				nameValuePairs);
		
		// レスポンスの取得
		Response response = getResponse(request);
		
		// 返却値をLogputに出力
		Logput.d(response.toString());
		
		// APIが正常に実行されたかチェック
		checkStatus(response);
		
		// Reached only when the status is 60000.
		return response;
	}

	/**
	 * 引数指定されたオブジェクトのパラメータをフィールドに設定するNameValuePairに格納します。
	 * @param param
	 * @return
	 */
	private static ArrayList<NameValuePair> getParam(Param param) {
		// Adds PIN, UserID, CheckCode and OwnerID in that order, each only when set; the three
		// strings are tested with StringUtil.isNotEmpty and ownerID with a null check. Example:
		// pin "1234", userID null, checkCode "c" and ownerID 2 give PIN=1234, CheckCode=c,
		// OwnerID=2.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (StringUtil.isNotEmpty(param.pin)) {
			nameValuePairs.add(new NameValuePair("PIN", param.pin));
		}
		if (StringUtil.isNotEmpty(param.userID)) {
			nameValuePairs.add(new NameValuePair("UserID", param.userID));
		}
		if (StringUtil.isNotEmpty(param.checkCode)) {
			nameValuePairs.add(new NameValuePair("CheckCode", param.checkCode));
		}
		if (param.ownerID != null) {
			nameValuePairs.add(new NameValuePair("OwnerID", String.valueOf(param.ownerID)));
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
		// A missing or non-numeric Status throws NumberFormatException.
		response.status            = Integer.parseInt(responseHashMap.get("Status"));
		response.statusDescription = responseHashMap.get("StatusDescription");
		// UserID and PIN are read from the reply as strings and are null when absent.
		response.userID            = responseHashMap.get("UserID");
		response.pin            = responseHashMap.get("PIN");
		
		return response;
	}
	
	/**
	 * APIの正常実行をチェックします。
	 * @param response
	 * @throws ApiErrorException
	 */
	private static void checkStatus(Response response) throws ApiErrorException {
		// 60000 is this API's success code; any other value becomes ApiErrorException with the
		// received code and description.
		if (response.status != 60000) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
	}

	/**
	 * レスポンスの値を格納します。
	 */
	public static class Response {
		public Integer status;
		public String  statusDescription;
		public String  pin;
		public String  userID;
		
		@Override
		public String toString() {
			return "Response ["
						+ "status=" + status
						+ ", statusDescription=" + statusDescription
						+ ", pin=" + pin
						+ ", userID=" + userID
						+ "]";
		}
	}
	
	/**
	 * APIのパラメータを格納します。
	 */
	public static class Param {
		/**
		 * Kept as a String, so leading zeros in a PIN are sent as typed.
		 */
		public String pin;
		public String userID;
		public String checkCode;
		/**
		 * An Integer so that null leaves OwnerID out; a set value is sent through String.valueOf.
		 */
		public Integer ownerID;
		
		@Override
		public String toString() {
			return "Param ["
					+ "pin=" + pin
					+ ", userID=" + userID
					+ ", checkCode=" + checkCode
					+ ", ownerID=" + ownerID
					+ "]";
		}
	}
	
}
