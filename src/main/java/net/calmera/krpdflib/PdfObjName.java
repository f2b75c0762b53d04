package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 名前オブジェクト (without the leading '/', #xx escapes decoded).
 */
public class PdfObjName extends PdfObj {

	private String _data;

	PdfObjName(String data)
	{
		super(TYPE_NAME);
		_data = data;
	}

	public String get_data()
	{
		return _data;
	}

	@Override
	void write(OutputStream out)
		throws IOException
	{
		StringBuilder sb = new StringBuilder("/");
		for (char c : _data.toCharArray()) {
			if (c <= ' ' || c > '~' || c == '#' || "()<>[]{}/%".indexOf(c) >= 0) {
				sb.append(String.format("#%02x", c & 0xff));
			} else {
				sb.append(c);
			}
		}
		writeAscii(out, sb.toString());
	}
}
