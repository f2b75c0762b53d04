package net.calmera.krpdflib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * 相互参照テーブルの読み込み (classic "xref" tables, following /Prev through incremental updates;
 * the newest entry of each object wins). Also resolves indirect references of the objects read from the file.
 */
public class PdfXrefReader {

	private RandomAccessFile _file;

	private HashMap<Integer, PdfXrefEntry> _entries = new HashMap<Integer, PdfXrefEntry>();

	/** The newest trailer. */
	private PdfObjDict _trailerDict = null;

	public PdfXrefReader()
	{
	}

	/** A resolver over entries already read. */
	PdfXrefReader(RandomAccessFile file, List<PdfXrefEntry> entries)
	{
		_file = file;
		for (PdfXrefEntry e : entries) {
			_entries.put(e.get_objNum(), e);
		}
	}

	/**
	 * 全ての相互参照エントリを取得 (sorted by object number)
	 * @param file
	 * @return
	 * @throws IOException
	 * @throws InvalidPdfException
	 * @throws UnsupportedPdfException
	 */
	public ArrayList<PdfXrefEntry> getAllXrefEntries(RandomAccessFile file)
		throws IOException, InvalidPdfException, UnsupportedPdfException
	{
		_file = file;
		long length = file.length();
		byte[] tail = new byte[(int) Math.min(length, 1024)];
		file.seek(length - tail.length);
		file.readFully(tail);
		int pos = new String(tail, "ISO-8859-1").lastIndexOf("startxref");
		if (pos < 0) {
			throw new InvalidPdfException("startxref not found");
		}
		PdfObjReader reader = new PdfObjReader(file, this, length - tail.length + pos + 9);
		long offset = PdfObjReader.parseInt(reader.readToken());

		TreeMap<Integer, PdfXrefEntry> entries = new TreeMap<Integer, PdfXrefEntry>();
		HashSet<Long> visited = new HashSet<Long>();
		while ((offset >= 0) && visited.add(offset)) {
			reader.seek(offset);
			String token = reader.readToken();
			if (!token.equals("xref")) {
				if (PdfObjReader.isInteger(token)) {
					throw new UnsupportedPdfException("cross-reference streams are not supported.");
				}
				throw new InvalidPdfException("xref not found at " + offset);
			}
			while (true) {
				token = reader.readToken();
				if (token.equals("trailer")) {
					break;
				}
				int first = PdfObjReader.parseInt(token);
				int count = PdfObjReader.parseInt(reader.readToken());
				for (int i = 0; i < count; i++) {
					long entryOffset = Long.parseLong(reader.readToken());
					int gen = PdfObjReader.parseInt(reader.readToken());
					int type = reader.readToken().equals("f") ? 1 : 0;
					if (!entries.containsKey(first + i)) {
						entries.put(first + i, new PdfXrefEntry(first + i, gen, entryOffset, type));
					}
				}
			}
			PdfObj trailer = reader.readObject();
			if (trailer.get_type() != PdfObj.TYPE_DICT) {
				throw new InvalidPdfException("trailer dictionary not found");
			}
			PdfObjDict trailerDict = (PdfObjDict) trailer;
			if (trailerDict.is_exist_obj("XRefStm")) {
				throw new UnsupportedPdfException("cross-reference streams are not supported.");
			}
			if (_trailerDict == null) {
				_trailerDict = trailerDict;
			}
			offset = trailerDict.is_exist_obj("Prev") ? trailerDict.get_objNumeric("Prev").get_dataByInt() : -1;
		}

		_entries.putAll(entries);
		return new ArrayList<PdfXrefEntry>(entries.values());
	}

	public PdfObjDict get_trailerDict()
	{
		return _trailerDict;
	}

	/**
	 * The object an indirect reference points at (the object itself when it is not a reference).
	 */
	static PdfObj resolve(PdfXrefReader resolver, PdfObj obj)
		throws IOException, InvalidPdfException
	{
		if ((resolver == null) || (obj == null) || (obj.get_type() != PdfObj.TYPE_INDIRECT_REF)) {
			return obj;
		}
		PdfXrefEntry entry = resolver._entries.get(((PdfObjIndirectRef) obj).get_refObjNum());
		if ((entry == null) || (entry.get_type() == 1)) {
			return null;
		}
		return new PdfObjReader(resolver._file, resolver, entry.get_offset()).readIndirectObject();
	}
}
