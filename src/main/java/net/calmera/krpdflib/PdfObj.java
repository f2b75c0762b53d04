package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * PDFオブジェクト. The base class also stands for the keyword objects null, true and false.
 */
public class PdfObj {

	public static final int TYPE_NULL = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_NUMERIC = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_NAME = 4;
	public static final int TYPE_ARRAY = 5;
	public static final int TYPE_DICT = 6;
	public static final int TYPE_STREAM = 7;
	public static final int TYPE_INDIRECT_REF = 8;

	/** The type (TYPE_*). */
	protected int _type;

	/** Number of the indirect object this object was read as (-1 for a direct object). */
	protected int _objNum = -1;

	/** null, true or false. */
	private String _keyword;

	protected PdfObj(int type)
	{
		_type = type;
	}

	PdfObj(String keyword)
	{
		_type = keyword.equals("null") ? TYPE_NULL : TYPE_BOOLEAN;
		_keyword = keyword;
	}

	public int get_type()
	{
		return _type;
	}

	public int get_objNum()
	{
		return _objNum;
	}

	/** The keyword of a null or boolean object. */
	String get_keyword()
	{
		return _keyword;
	}

	/**
	 * PDFの構文で書き出す
	 * @param out
	 * @throws IOException
	 */
	void write(OutputStream out)
		throws IOException
	{
		out.write(_keyword.getBytes("ISO-8859-1"));
	}

	/**
	 * Casts an object read for key (null and a missing object give null).
	 */
	static <T extends PdfObj> T cast(PdfObj obj, Class<T> cls, String key)
		throws InvalidPdfException
	{
		if ((obj == null) || (obj.get_type() == TYPE_NULL)) {
			return null;
		}
		if (!cls.isInstance(obj)) {
			throw new InvalidPdfException(key + " is not a " + cls.getSimpleName());
		}
		return cls.cast(obj);
	}

	static void writeAscii(OutputStream out, String s)
		throws IOException
	{
		out.write(s.getBytes("ISO-8859-1"));
	}
}
