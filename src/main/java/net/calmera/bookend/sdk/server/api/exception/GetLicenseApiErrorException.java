package net.calmera.bookend.sdk.server.api.exception;

import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.GetLicense;

/**
 * GetLicense answered a failure status; the parsed reply comes with it (19001 and 19016 carry
 * the NewContentsID of a new revision).
 */
public class GetLicenseApiErrorException extends ApiErrorException {
	private final GetLicense.Response response;

	public GetLicenseApiErrorException(String api, GetLicense.Response response) {
		super(api, response.status, response.statusDescription);
		this.response = response;
	}

	public GetLicense.Response getResponse() {
		return response;
	}
}
