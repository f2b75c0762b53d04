package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 配列オブジェクト. Getters resolve indirect references through the file it was read from.
 */
public class PdfObjArray extends PdfObj {

	private ArrayList<PdfObj> _items = new ArrayList<PdfObj>();

	private PdfXrefReader _resolver;

	PdfObjArray(PdfXrefReader resolver)
	{
		super(TYPE_ARRAY);
		_resolver = resolver;
	}

	void add(PdfObj obj)
	{
		_items.add(obj);
	}

	/** The item as written (an indirect reference stays one). */
	PdfObj get_rawObj(int index)
	{
		return _items.get(index);
	}

	public int get_size()
	{
		return _items.size();
	}

	public PdfObj get_obj(int index)
		throws IOException, InvalidPdfException
	{
		return PdfXrefReader.resolve(_resolver, _items.get(index));
	}

	public PdfObjString get_objString(int index)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(index), PdfObjString.class, "[" + index + "]");
	}

	public PdfObjName get_objName(int index)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(index), PdfObjName.class, "[" + index + "]");
	}

	@Override
	void write(OutputStream out)
		throws IOException
	{
		out.write('[');
		for (int i = 0; i < _items.size(); i++) {
			if (i > 0) {
				out.write(' ');
			}
			_items.get(i).write(out);
		}
		out.write(']');
	}
}
