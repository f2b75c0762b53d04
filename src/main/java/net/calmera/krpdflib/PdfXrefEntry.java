package net.calmera.krpdflib;

/**
 * 相互参照エントリ (type 0: in use, 1: free; a free entry's offset is the next free object number).
 */
public class PdfXrefEntry {

	private int _objNum;

	private int _genNum;

	private long _offset;

	private int _type;

	public PdfXrefEntry(int objNum, int genNum, long offset, int type)
	{
		_objNum = objNum;
		_genNum = genNum;
		_offset = offset;
		_type = type;
	}

	public int get_objNum()
	{
		return _objNum;
	}

	public int get_genNum()
	{
		return _genNum;
	}

	public long get_offset()
	{
		return _offset;
	}

	public int get_type()
	{
		return _type;
	}
}
