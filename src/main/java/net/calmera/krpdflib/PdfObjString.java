package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;

import net.calmera.util.Base16Encode;

/**
 * 文字列オブジェクト (raw bytes; written as a hex string).
 */
public class PdfObjString extends PdfObj {

	private byte[] _data;

	PdfObjString(byte[] data)
	{
		super(TYPE_STRING);
		_data = data;
	}

	public byte[] get_data()
	{
		return _data;
	}

	public void set_data(byte[] data)
	{
		_data = data;
	}

	@Override
	void write(OutputStream out)
		throws IOException
	{
		writeAscii(out, "<" + Base16Encode.enc(_data) + ">");
	}
}
