package net.calmera.krpdflib;

import java.io.IOException;

/**
 * ページのコンテンツストリームの登録 (KRP1.1). The page tree is walked from the catalog and the object number
 * of each page's contents stream is registered with its page number, so the writer knows which objects are
 * page contents. The tree holds no more of KRP1.1: the registered objects are decrypted like all others
 * (the page tree itself holds no encrypted data, so the file key is not needed to walk it).
 */
public class PdfPageContents {

	public static PdfPageContentsInfoList getPageContentsObjInfo(PdfObjDict catalogDict, byte[] fileKey, int algorithm)
		throws IOException, InvalidPdfException
	{
		PdfPageContentsInfoList list = new PdfPageContentsInfoList();
		addPages(catalogDict.get_objDict("Pages"), list, new int[] { 0 });
		return list;
	}

	private static void addPages(PdfObjDict node, PdfPageContentsInfoList list, int[] pageCount)
		throws IOException, InvalidPdfException
	{
		if (node == null) {
			return;
		}
		PdfObjArray kids = node.get_objArray("Kids");
		if (kids != null) {
			for (int i = 0; i < kids.get_size(); i++) {
				PdfObj kid = kids.get_obj(i);
				if (kid instanceof PdfObjDict) {
					addPages((PdfObjDict) kid, list, pageCount);
				}
			}
			return;
		}

		// a page: /Contents is a stream or an array of streams
		int pageNum = ++pageCount[0];
		PdfObj contents = node.get_rawObj("Contents");
		if (contents instanceof PdfObjIndirectRef) {
			PdfObj target = node.get_obj("Contents");
			if (target instanceof PdfObjArray) {
				contents = target;
			} else {
				list.add(new PdfPageContentsInfo(((PdfObjIndirectRef) contents).get_refObjNum(), pageNum));
				return;
			}
		}
		if (contents instanceof PdfObjArray) {
			PdfObjArray array = (PdfObjArray) contents;
			for (int i = 0; i < array.get_size(); i++) {
				if (array.get_rawObj(i) instanceof PdfObjIndirectRef) {
					list.add(new PdfPageContentsInfo(((PdfObjIndirectRef) array.get_rawObj(i)).get_refObjNum(), pageNum));
				}
			}
		}
	}
}
