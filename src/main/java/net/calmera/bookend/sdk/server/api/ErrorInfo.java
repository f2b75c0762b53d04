/*
 * Turns one group from BookendServerResponse.getResponseListRecursive into a status and a
 * description. Names may carry a parent tag, so removeParentTagName strips it before matching, and
 * other fields are ignored.
 */
package net.calmera.bookend.sdk.server.api;

import java.util.ArrayList;

import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * One Error group of a list reply (e.g. the per-record result of SetContents or UpdateLicense).
 */
public class ErrorInfo {
	public Integer status;
	public String statusDescription;

	public static ErrorInfo getErrorFromNameValueList(ArrayList<NameValuePair> list) {
		ErrorInfo error = new ErrorInfo();
		for (NameValuePair np : list) {
			String name = StringUtil.removeParentTagName(np.getName());
			if (name.equals("Status")) {
				// A non-numeric Status makes parseInt throw NumberFormatException; a group without
				// Status leaves status null.
				error.status = Integer.parseInt(np.getValue());
			} else if (name.equals("StatusDescription")) {
				error.statusDescription = np.getValue();
			}
		}
		return error;
	}

	@Override
	public String toString() {
		return "ErrorInfo [status=" + status + ", statusDescription=" + statusDescription + "]";
	}
}
