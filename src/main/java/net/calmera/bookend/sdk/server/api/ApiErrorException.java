package net.calmera.bookend.sdk.server.api;

import java.util.ArrayList;

/**
 * The server answered a request with a status that the API does not count as success.
 * Checked, and not an IOException: IOException means "offline" to the callers.
 */
public class ApiErrorException extends Exception {
	private final int status;
	private final ArrayList<ErrorInfo> error_info;

	public ApiErrorException(String api, int status, String description) {
		this(api, status, description, null);
	}

	public ApiErrorException(String api, int status, String description, ArrayList<ErrorInfo> error_info) {
		super(api + ": status=" + status + ", " + description);
		this.status = status;
		this.error_info = error_info;
	}

	public int getStatus() {
		return status;
	}

	/** The reply's Error groups; null when it had none. */
	public ArrayList<ErrorInfo> getError_info() {
		return error_info;
	}
}
