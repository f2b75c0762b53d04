package net.calmera.krpdflib;

import java.util.ArrayList;

/**
 * ページのコンテンツストリームの一覧
 */
public class PdfPageContentsInfoList extends ArrayList<PdfPageContentsInfo> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param objNum
	 * @return the entry of the object, or null when it is no page's contents
	 */
	public PdfPageContentsInfo find(int objNum)
	{
		for (PdfPageContentsInfo info : this) {
			if (info.get_objNum() == objNum) {
				return info;
			}
		}
		return null;
	}
}
