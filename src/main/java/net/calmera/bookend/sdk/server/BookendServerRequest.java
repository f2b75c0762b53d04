package net.calmera.bookend.sdk.server;

import java.io.IOException;
import java.util.ArrayList;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.HttpRequestSetting;
import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.http.RequestBodyData;

/**
 * Sends a request to the Bookend server. The API URL is the base URL of the environment
 * (1 production, 2 staging, 3 customer staging; string resources in sdk_config.xml) followed by
 * the API name. The returned HttpRequest holds the answered connection for reading the reply.
 */
public class BookendServerRequest {

	/** POSTs the parameters as a UTF-8 form to the API. */
	public static HttpRequest exec(String apiName, int environment, NetworkSetting setting, ArrayList<NameValuePair> params)
			throws IOException, HttpErrorException {
		HttpRequest request = new HttpRequest();
		request.sendPostRequest(getApiURL(apiName, environment), params, createHttpRequestSetting(setting));
		return request;
	}

	/** POSTs a raw body to the API. */
	public static HttpRequest exec(String apiName, int environment, NetworkSetting setting, RequestBodyData data)
			throws IOException, HttpErrorException {
		return exec(getApiURL(apiName, environment), setting, data);
	}

	/** POSTs a raw body to a full URL (e.g. the reading-log URL of the settings). */
	public static HttpRequest exec(String url, NetworkSetting setting, RequestBodyData data)
			throws IOException, HttpErrorException {
		HttpRequest request = new HttpRequest();
		request.sendPostRequest(url, data, createHttpRequestSetting(setting));
		return request;
	}

	/** A new HttpRequestSetting from the network settings (a null setting gives the defaults). */
	public static HttpRequestSetting createHttpRequestSetting(NetworkSetting setting) {
		HttpRequestSetting s = new HttpRequestSetting();
		if (setting != null) {
			s.con_timeout = setting.timeout;
			s.so_timeout = setting.timeout;
			s.retry_count = setting.retry_count;
			s.retry_interval = setting.retry_interval;
		}
		return s;
	}

	private static String getApiURL(String apiName, int environment) {
		int id;
		switch (environment) {
			case 1:
				id = R.string.bookend_server_url;
				break;
			case 2:
				id = R.string.bookend_server_url_stg;
				break;
			case 3:
				id = R.string.bookend_server_url_customer_stg;
				break;
			default:
				throw new IllegalArgumentException("unknown environment: " + environment);
		}
		return AppSetting.getInstance().app_context.getString(id) + apiName;
	}
}
