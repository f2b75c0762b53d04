package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 辞書オブジェクト. Getters resolve indirect references through the file it was read from
 * (get_objIndirectRef gives the reference itself); a missing key gives null.
 */
public class PdfObjDict extends PdfObj {

	private LinkedHashMap<String, PdfObj> _items = new LinkedHashMap<String, PdfObj>();

	PdfXrefReader _resolver;

	PdfObjDict(PdfXrefReader resolver)
	{
		this(TYPE_DICT, resolver);
	}

	protected PdfObjDict(int type, PdfXrefReader resolver)
	{
		super(type);
		_resolver = resolver;
	}

	void set_obj(String key, PdfObj obj)
	{
		_items.put(key, obj);
	}

	/** The value as written (an indirect reference stays one). */
	PdfObj get_rawObj(String key)
	{
		return _items.get(key);
	}

	public boolean is_exist_obj(String key)
	{
		return _items.containsKey(key);
	}

	public void remove_obj(String key)
	{
		_items.remove(key);
	}

	public PdfObj get_obj(String key)
		throws IOException, InvalidPdfException
	{
		return PdfXrefReader.resolve(_resolver, _items.get(key));
	}

	public PdfObjDict get_objDict(String key)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(key), PdfObjDict.class, "/" + key);
	}

	public PdfObjArray get_objArray(String key)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(key), PdfObjArray.class, "/" + key);
	}

	public PdfObjString get_objString(String key)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(key), PdfObjString.class, "/" + key);
	}

	public PdfObjNumeric get_objNumeric(String key)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(key), PdfObjNumeric.class, "/" + key);
	}

	public PdfObjName get_objName(String key)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(key), PdfObjName.class, "/" + key);
	}

	public PdfObjIndirectRef get_objIndirectRef(String key)
		throws InvalidPdfException
	{
		return cast(_items.get(key), PdfObjIndirectRef.class, "/" + key);
	}

	public PdfObjStream get_objStream(String key)
		throws IOException, InvalidPdfException
	{
		return cast(get_obj(key), PdfObjStream.class, "/" + key);
	}

	Iterable<Map.Entry<String, PdfObj>> entries()
	{
		return _items.entrySet();
	}

	@Override
	void write(OutputStream out)
		throws IOException
	{
		writeAscii(out, "<<");
		for (Map.Entry<String, PdfObj> e : _items.entrySet()) {
			new PdfObjName(e.getKey()).write(out);
			out.write(' ');
			e.getValue().write(out);
			out.write('\n');
		}
		writeAscii(out, ">>");
	}
}
