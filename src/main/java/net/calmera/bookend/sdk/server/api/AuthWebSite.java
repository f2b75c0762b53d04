/*
 * Calls the AuthWebSite server API. The convenience exec fills a Param, resolving an IP address
 * from the host, and hands it to the Param-based exec. That exec sends the non-empty fields
 * through BookendServerRequest, parses status and description from the XML reply, logs it, and
 * throws ApiErrorException unless the status is 75000. The reply carries no other data, so success
 * is shown only by exec returning normally.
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
 * Webサイトの認証を行います。
 */
public class AuthWebSite {
	/**
	 * Passed as the API name to BookendServerRequest and into each ApiErrorException.
	 */
	private static final String apiName = "AuthWebSite";
	
	/**
	 * APIを実行します。
	 * @param authKey		会員連携ID
	 * @param authKeyID		会員連携ID種別
	 * @param webSiteHost	ECサイトドメイン
	 * @param contentsID	コンテンツID
	 * @param downloadID	ダウンロードID
	 * @param environment		接続環境
	 * @param setting		ネットワークの設定
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ApiErrorException 
	 * @throws HttpErrorException 
	 */
	public static Response exec(String authKey, String authKeyID, String webSiteHost, String contentsID, String downloadID, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		// Builds the Param from the arguments; everything but the IP address comes straight from
		// the caller.
		Param param         = new Param();
		param.authKey       = authKey;
		param.authKeyID     = authKeyID;
		param.webSiteHost   = webSiteHost;
		// Resolved here from webSiteHost through Util before the request is built; IPAddress is
		// sent only when StringUtil.isNotEmpty accepts the result.
		param.ipAddress     = Util.getIPAddressFromHost(webSiteHost);
		param.contentsID    = contentsID;
		param.downloadID    = downloadID;
		
		// Delegates so both overloads share the same request, parse and status-check path.
		return AuthWebSite.exec(param, environment, setting);
	}
	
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
	public static Response exec(Param param, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		// APIに渡すパラメータの生成
		ArrayList<NameValuePair> nameValuePairs = AuthWebSite.getParam(param);
		Logput.d("Parameters: " + nameValuePairs.toString());
		
		// APIの実行
		HttpRequest request = BookendServerRequest.exec(
				AuthWebSite.apiName,
				environment,
				setting,
				nameValuePairs);
		
		// レスポンスの取得
		AuthWebSite.Response response = getResponse(request);
		
		// 返却値をLogputに出力
		Logput.d(response.toString());
		
		// APIが正常に実行されたかチェック
		checkStatus(response);
		
		// Returned only after checkStatus has accepted 75000, so a returned object means the
		// server reported success.
		return response;
	}
	
	/**
	 * 引数指定されたオブジェクトのパラメータをフィールドに設定するNameValuePairに格納します。
	 * @param param
	 * @return
	 */
	private static ArrayList<NameValuePair> getParam(Param param) {
		// Adds pairs in the fixed order AuthKey, AuthKeyID, WebSiteHost, IPAddress, ContentsID,
		// DownloadID, each only when StringUtil.isNotEmpty accepts its value. Example: only
		// authKey "k" and contentsID "c" set gives two pairs, AuthKey=k then ContentsID=c.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (StringUtil.isNotEmpty(param.authKey)) {
			nameValuePairs.add(new NameValuePair("AuthKey", param.authKey));
		}
		if (StringUtil.isNotEmpty(param.authKeyID)) {
			nameValuePairs.add(new NameValuePair("AuthKeyID", param.authKeyID));
		}
		if (StringUtil.isNotEmpty(param.webSiteHost)) {
			nameValuePairs.add(new NameValuePair("WebSiteHost", param.webSiteHost));
		}
		if (StringUtil.isNotEmpty(param.ipAddress)) {
			nameValuePairs.add(new NameValuePair("IPAddress", param.ipAddress));
		}
		if (StringUtil.isNotEmpty(param.contentsID)) {
			nameValuePairs.add(new NameValuePair("ContentsID", param.contentsID));
		}
		if (StringUtil.isNotEmpty(param.downloadID)) {
			nameValuePairs.add(new NameValuePair("DownloadID", param.downloadID));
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
		// Only Status and StatusDescription are read; a missing or non-numeric Status throws
		// NumberFormatException from Integer.parseInt.
		response.status             = Integer.parseInt(responseHashMap.get("Status"));
		response.statusDescription  = responseHashMap.get("StatusDescription");

		return response;
	}
	
	/**
	 * APIの正常実行をチェックします。
	 * @param response
	 * @throws ApiErrorException
	 */
	private static void checkStatus(Response response) throws ApiErrorException {
		// 75000 is the success code for this API; the other APIs shown check their own values,
		// such as 20000 for Activate2.
		if (response.status != 75000) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
	}
	
	/**
	 * レスポンスの値を格納します。
	 */
	public static class Response {
		public Integer  status;
		public String   statusDescription;
		
		@Override
		public String toString() {
			return "Response ["
						+ "status=" + status
						+ ", statusDescription=" + statusDescription
						+ "]";
		}
	}
	
	/**
	 * APIのパラメータを格納します。
	 */
	public static class Param {
		public String authKey;
		public String authKeyID;
		public String webSiteHost;
		/**
		 * Filled by the convenience exec; callers of the Param overload set it themselves.
		 */
		public String ipAddress;
		public String contentsID;
		public String downloadID;
		
		@Override
		public String toString() {
			return "Param ["
					+ "authKey="       + authKey
					+ ", authKeyID="   + authKeyID
					+ ", webSiteHost=" + webSiteHost
					+ ", ipAddress="   + ipAddress
					+ ", contentsID="  + contentsID
					+ ", downloadID="  + downloadID
					+ "]";
		}
	}
}
