package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 間接参照 "n g R".
 */
public class PdfObjIndirectRef extends PdfObj {

	private int _refObjNum;

	private int _refGenNum;

	PdfObjIndirectRef(int refObjNum, int refGenNum)
	{
		super(TYPE_INDIRECT_REF);
		_refObjNum = refObjNum;
		_refGenNum = refGenNum;
	}

	public int get_refObjNum()
	{
		return _refObjNum;
	}

	@Override
	void write(OutputStream out)
		throws IOException
	{
		writeAscii(out, _refObjNum + " " + _refGenNum + " R");
	}
}
