/*
 * Calls the BookendMail server API. The convenience exec fills a Param from the mail address, PIN
 * flag and owner ID, and adds the device language from Util. The Param-based exec then sends the
 * set fields, parses status, description and check code from the XML reply, and throws
 * ApiErrorException unless the status is 73000.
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
 * PIN連携用のメール送信を行います。
 */
public class BookendMail {
	/**
	 * Names the API for BookendServerRequest and ApiErrorException.
	 */
	private static final String apiName = "BookendMail";
	
	/**
	 * APIを実行します。
	 * @param mailAddress	メールアドレス
	 * @param pin	PIN作成可否
	 * @param ownerID	書店ID
	 * @param environment		接続環境
	 * @param setting		ネットワークの設定
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ApiErrorException 
	 * @throws HttpErrorException 
	 */
	public static Response exec(String mailAddress, Boolean pin, int ownerID, int environment, NetworkSetting setting)
			throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException {
		Param param     = new Param();
		param.mailAddress   = mailAddress;
		// pin is a Boolean, so null leaves PIN out of the request; the convenience exec passes it
		// on as given.
		param.pin = pin;
		// Language is not taken from the caller but read from Util at call time.
		param.language    = Util.getLanguage();
		// The int ownerID is boxed, so this overload always sends an OwnerID, 0 included.
		param.ownerID = Integer.valueOf(ownerID);
		
		return BookendMail.exec(param, environment, setting);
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
		ArrayList<NameValuePair> nameValuePairs = BookendMail.getParam(param);
		Logput.d("Parameters: " + nameValuePairs.toString());
		
		// APIの実行
		HttpRequest request = BookendServerRequest.exec(
				BookendMail.apiName,
				environment,
				setting,
				nameValuePairs);
		
		// レスポンスの取得
		BookendMail.Response response = getResponse(request);
		
		// 返却値をLogputに出力
		Logput.d(response.toString());
		
		// APIが正常に実行されたかチェック
		checkStatus(response);
		
		// Reached only after a 73000 status.
		return response;
	}
	
	/**
	 * 引数指定されたオブジェクトのパラメータをフィールドに設定するNameValuePairに格納します。
	 * @param param
	 * @return
	 */
	private static ArrayList<NameValuePair> getParam(Param param) {
		// Adds MailAddress, PIN, Language and OwnerID in that order, skipping unset ones. Example:
		// mailAddress null, pin false, language "en" and ownerID 5 give PIN=false, Language=en,
		// OwnerID=5.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (StringUtil.isNotEmpty(param.mailAddress)) {
			nameValuePairs.add(new NameValuePair("MailAddress", param.mailAddress));
		}
		if (param.pin != null) {
			// Boolean.toString writes the lowercase words true or false.
			nameValuePairs.add(new NameValuePair("PIN", Boolean.toString(param.pin)));
		}
		if (StringUtil.isNotEmpty(param.language)) {
			nameValuePairs.add(new NameValuePair("Language", param.language));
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
		// A missing or non-numeric Status throws NumberFormatException here.
		response.status             = Integer.parseInt(responseHashMap.get("Status"));
		response.statusDescription  = responseHashMap.get("StatusDescription");
		// CheckCode is null if the reply lacks it; nothing here requires it, even on success.
		response.checkCode         = responseHashMap.get("CheckCode");
		
		return response;
	}
	
	/**
	 * APIの正常実行をチェックします。
	 * @param response
	 * @throws ApiErrorException
	 */
	private static void checkStatus(Response response) throws ApiErrorException {
		// 73000 is the only status this API accepts; ApiErrorException carries the received code
		// and description.
		if (response.status != 73000) {
			throw new ApiErrorException(apiName, response.status, response.statusDescription);
		}
	}
	
	/**
	 * レスポンスの値を格納します。
	 */
	public static class Response {
		public Integer  status;
		public String   statusDescription;
		public String   checkCode;
		
		@Override
		public String toString() {
			return "Response ["
						+ "status=" + status
						+ ", statusDescription=" + statusDescription
						+ ", checkCode=" + checkCode
						+ "]";
		}
	}
	
	/**
	 * APIのパラメータを格納します。
	 */
	public static class Param {
		public String mailAddress;
		public Boolean pin;
		public String language;
		public Integer ownerID;
		
		@Override
		public String toString() {
			return "Param ["
					+ "mailAddress=" + mailAddress
					+ ", pin=" + pin
					+ ", language=" + language
					+ ", ownerID=" + ownerID
					+ "]";
		}
	}
}
