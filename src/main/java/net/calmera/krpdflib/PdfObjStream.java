package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * ストリームオブジェクト: the stream dictionary and its (still encoded) data.
 */
public class PdfObjStream extends PdfObjDict {

	private byte[] _data;

	PdfObjStream(PdfObjDict dict, byte[] data)
	{
		super(TYPE_STREAM, dict._resolver);
		for (Map.Entry<String, PdfObj> e : dict.entries()) {
			set_obj(e.getKey(), e.getValue());
		}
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

	/** Writes the dictionary with /Length set to the data size, then the data. */
	@Override
	void write(OutputStream out)
		throws IOException
	{
		set_obj("Length", new PdfObjNumeric(Integer.toString(_data.length)));
		super.write(out);
		writeAscii(out, "\nstream\n");
		out.write(_data);
		writeAscii(out, "\nendstream");
	}
}
