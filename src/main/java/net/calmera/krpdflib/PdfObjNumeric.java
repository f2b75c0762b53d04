package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 数値オブジェクト (integer or real, kept as written).
 */
public class PdfObjNumeric extends PdfObj {

	private String _data;

	PdfObjNumeric(String data)
	{
		super(TYPE_NUMERIC);
		_data = data;
	}

	public void set_data(int data)
	{
		_data = Integer.toString(data);
	}

	public int get_dataByInt()
	{
		try {
			return Integer.parseInt(_data);
		} catch (NumberFormatException e) {
			return (int) Double.parseDouble(_data);
		}
	}

	@Override
	void write(OutputStream out)
		throws IOException
	{
		writeAscii(out, _data);
	}
}
