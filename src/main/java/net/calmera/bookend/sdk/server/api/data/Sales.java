package net.calmera.bookend.sdk.server.api.data;

import java.util.ArrayList;

import net.calmera.bookend.sdk.http.NameValuePair;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * One Sales record of GetContents, GetContentsInfo or GetSales: a sales link shown with content.
 */
public class Sales {
	public String salesID;
	public String title;
	public Integer type;
	public String salesURL;
	public String iconURL;
	public Boolean deleteFlag;

	/** Builds one record from a Sales group; names that are not recognised are ignored. */
	public static Sales createFromNameValueList(ArrayList<NameValuePair> list) {
		Sales s = new Sales();
		for (NameValuePair np : list) {
			String name = StringUtil.removeParentTagName(np.getName());
			String value = np.getValue();

			if (name.equals("SalesID")) {
				s.salesID = value;
			} else if (name.equals("Title")) {
				s.title = value;
			} else if (name.equals("Type")) {
				s.type = Integer.parseInt(value);
			} else if (name.equals("SalesURL")) {
				s.salesURL = value;
			} else if (name.equals("IconURL")) {
				s.iconURL = value;
			} else if (name.equals("DeleteFlag")) {
				s.deleteFlag = Boolean.valueOf(value);
			}
		}
		return s;
	}

	@Override
	public String toString() {
		return "Sales [salesID=" + salesID + ", title=" + title + ", type=" + type
				+ ", salesURL=" + salesURL + ", iconURL=" + iconURL + ", deleteFlag=" + deleteFlag + "]";
	}
}
