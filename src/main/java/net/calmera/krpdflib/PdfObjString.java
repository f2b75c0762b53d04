package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 文字列オブジェクト (raw bytes; written as a hex string).
 */
public class PdfObjString extends PdfObj {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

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
		StringBuilder sb = new StringBuilder(_data.length * 2 + 2);
		sb.append('<');
		for (byte b : _data) {
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		sb.append('>');
		writeAscii(out, sb.toString());
	}
}
