/*
 * Calls the server API "UseCustomAuthToken" with an owner ID and a token, and returns the parsed
 * reply. exec turns Param into name-value pairs and sends them through BookendServerRequest.exec.
 * It reads the XML reply into a tag-to-value map, copies five tags into a Response, and throws
 * ApiErrorException unless the status is 47000. All members are static, and apiName is the only
 * state they share.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 認証トークン利用処理.
 */
public class UseCustomAuthToken
{
	/**
	 * Serves both as the API name passed to BookendServerRequest.exec and as the name carried by
	 * ApiErrorException.
	 */
	private static final String apiName = "UseCustomAuthToken";

	public static Response exec( Param param, int environment, NetworkSetting networkSetting ) throws IOException, XmlPullParserException, ApiErrorException, HttpErrorException
	{
		// A null param fails here with NullPointerException, because getParam reads its fields
		// directly.
		ArrayList<NameValuePair> param_serv = getParam( param );
		// トークンはログに出さない
		Logput.d( "Parameters: ownerID=" + param.ownerID );

		HttpRequest req = BookendServerRequest.exec( apiName, environment, networkSetting, param_serv );

		// Transport and parse failures propagate as IOException or XmlPullParserException before
		// any status check.
		Response response = getResponse( req );
		Logput.d( response.toString() );

		// The status is checked after logging, so replies that fail are still written to the log.
		checkStatus( response );

		return response;
	}


	/**
	 * Request input; a null ownerID or an empty token is left out of the request instead of being
	 * sent blank.
	 */
	public static class Param
	{
		public Integer ownerID;
		public String token;

		@Override
		public String toString()
		{
			return "Param [ownerID=" + ownerID
					+ ", token=" + token + "]";
		}
	}


	/**
	 * Fields hold whatever the tag map returns; a tag missing from the reply leaves its String
	 * field null.
	 */
	public static class Response
	{
		public Integer status;				// 通信結果
		public String statusDescription;	// 通信結果文字列
		public String userID;
		public String authID;
		public String authName;

		@Override
		public String toString()
		{
			return "Response [status=" + status
					+ ", statusDescription=" + statusDescription
					+ ", userID=" + userID
					+ ", authID=" + authID
					+ ", authName=" + authName + "]";
		}
	}


	/**
	 * Builds the form pairs in a fixed order, OwnerID then Token. For example, ownerID 12 with
	 * token "" yields the single pair OwnerID="12", and a Param with both fields unset yields an
	 * empty list.
	 */
	private static ArrayList<NameValuePair> getParam( Param param )
	{
		ArrayList<NameValuePair> param_serv = new ArrayList<>();

		if ( param.ownerID != null )
		{
			param_serv.add( new NameValuePair( "OwnerID", String.valueOf( param.ownerID ) ) );
		}

		if ( StringUtil.isNotEmpty( param.token ) )
		{
			param_serv.add( new NameValuePair( "Token", param.token ) );
		}

		return param_serv;
	}


	private static Response getResponse( HttpRequest req ) throws IOException, XmlPullParserException
	{
		XmlPullParser parser = req.getXmlPullParser();

		HashMap<String, String> xml = BookendServerResponse.getResponseHashMap( parser );

		Response response = new Response();
		// Integer.parseInt throws the unchecked NumberFormatException if the Status tag is absent
		// or not numeric; exec does not declare it.
		response.status = Integer.parseInt( xml.get( XmlTagName.STATUS ) );
		response.statusDescription = xml.get( XmlTagName.STATUS_DESCRIPTION );
		response.userID = xml.get( XmlTagName.USER_ID );
		response.authID = xml.get( XmlTagName.AUTH_ID );
		response.authName = xml.get( XmlTagName.AUTH_NAME );

		return response;
	}


	/**
	 * Status is never null here, since getResponse boxes a parsed int. For example, status 47001
	 * throws ApiErrorException carrying apiName, 47001 and the reply's description.
	 */
	private static void checkStatus( Response response ) throws ApiErrorException
	{
		// 47000: 成功
		if ( response.status.intValue() != 47000 )
		{
			throw new ApiErrorException( apiName, response.status.intValue(), response.statusDescription );
		}
	}

}
