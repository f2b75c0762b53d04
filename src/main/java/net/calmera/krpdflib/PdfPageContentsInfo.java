package net.calmera.krpdflib;

/**
 * ページのコンテンツストリーム: its object number and the page (1-based) it belongs to.
 */
public class PdfPageContentsInfo {

	private int _objNum;

	private int _pageNum;

	public PdfPageContentsInfo(int objNum, int pageNum)
	{
		_objNum = objNum;
		_pageNum = pageNum;
	}

	public int get_objNum()
	{
		return _objNum;
	}

	public int get_pageNum()
	{
		return _pageNum;
	}
}
