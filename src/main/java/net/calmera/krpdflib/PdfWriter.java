package net.calmera.krpdflib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import net.calmera.cipher.CipherException;
import net.calmera.krpdflib.log.Log;

/**
 * PDFの書き出し (objects are written re-serialized, strings as hex strings).
 */
public class PdfWriter {

	public static void writePdfHeader(CustomBufferedOutputStream out, String version)
		throws IOException
	{
		PdfObj.writeAscii(out, "%PDF-" + version + "\n%");
		out.write(new byte[] { (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n' });
	}

	/**
	 * オブジェクトを復号して書き出し (re-encrypted with outKey when it is not null)
	 *
	 * @param file the input
	 * @param out
	 * @param offset offset of the object in the input
	 * @param objNum
	 * @param genNum
	 * @param inKey file key of the input
	 * @param outKey file key of the output (null: written decrypted)
	 * @param algorithm PdfEncrypt.ALGORITHM_*
	 * @param xrefList entries of the input (resolve an indirect /Length)
	 * @param info the page this object is the contents of (null: not page contents, or not registered)
	 */
	public static void writeObjectWithDecrypt(RandomAccessFile file, CustomBufferedOutputStream out, long offset, int objNum, int genNum,
			byte[] inKey, byte[] outKey, int algorithm, ArrayList<PdfXrefEntry> xrefList, PdfPageContentsInfo info)
		throws IOException, InvalidPdfException, NoSuchAlgorithmException, CipherException
	{
		PdfObj obj = new PdfObjReader(file, new PdfXrefReader(file, xrefList), offset).readIndirectObject();
		if ((info != null) && Log.isEnable()) {
			Log.i(String.format("contents of page %d: object=%d", info.get_pageNum(), objNum));
		}
		byte[] inObjKey = PdfEncrypt.getObjectKey(inKey, objNum, genNum, algorithm);
		byte[] outObjKey = (outKey != null) ? PdfEncrypt.getObjectKey(outKey, objNum, genNum, algorithm) : null;
		crypt(obj, inObjKey, outObjKey, algorithm);
		writeIndirectObject(obj, out, objNum, genNum);
	}

	/**
	 * PdfObjをオブジェクトとして書き出し
	 */
	public static void writeObjectFromPdfObj(PdfObj obj, CustomBufferedOutputStream out, int objNum, int genNum)
		throws IOException
	{
		writeIndirectObject(obj, out, objNum, genNum);
	}

	/**
	 * オブジェクトをそのまま書き出し
	 */
	public static void writeObject(RandomAccessFile file, CustomBufferedOutputStream out, long offset, int objNum, int genNum)
		throws IOException, InvalidPdfException
	{
		writeIndirectObject(new PdfObjReader(file, null, offset).readIndirectObject(), out, objNum, genNum);
	}

	/**
	 * 相互参照テーブルとトレイラを書き出し (/Size is set from the entries)
	 */
	public static void writeXrefTableAndTrailer(CustomBufferedOutputStream out, ArrayList<PdfXrefEntry> xrefList, PdfObjDict trailerDict)
		throws IOException
	{
		ArrayList<PdfXrefEntry> entries = new ArrayList<PdfXrefEntry>(xrefList);
		Collections.sort(entries, new Comparator<PdfXrefEntry>() {
			@Override
			public int compare(PdfXrefEntry a, PdfXrefEntry b) {
				return Integer.compare(a.get_objNum(), b.get_objNum());
			}
		});

		long xrefOffset = out.getPosition();
		StringBuilder sb = new StringBuilder("xref\n");
		int i = 0;
		while (i < entries.size()) {
			// one subsection per run of consecutive object numbers
			int j = i + 1;
			while ((j < entries.size()) && (entries.get(j).get_objNum() == entries.get(j - 1).get_objNum() + 1)) {
				j++;
			}
			sb.append(entries.get(i).get_objNum()).append(' ').append(j - i).append('\n');
			for (; i < j; i++) {
				PdfXrefEntry e = entries.get(i);
				sb.append(String.format("%010d %05d %c\r\n", e.get_offset(), e.get_genNum(), (e.get_type() == 1) ? 'f' : 'n'));
			}
		}
		PdfObj.writeAscii(out, sb.toString());

		int size = entries.isEmpty() ? 0 : entries.get(entries.size() - 1).get_objNum() + 1;
		trailerDict.set_obj("Size", new PdfObjNumeric(Integer.toString(size)));
		PdfObj.writeAscii(out, "trailer\n");
		trailerDict.write(out);
		PdfObj.writeAscii(out, "\nstartxref\n" + xrefOffset + "\n%%EOF\n");
	}

	private static void writeIndirectObject(PdfObj obj, CustomBufferedOutputStream out, int objNum, int genNum)
		throws IOException
	{
		PdfObj.writeAscii(out, objNum + " " + genNum + " obj\n");
		obj.write(out);
		PdfObj.writeAscii(out, "\nendobj\n");
	}

	/** Decrypts (and re-encrypts) the strings and the stream data in obj. */
	private static void crypt(PdfObj obj, byte[] inObjKey, byte[] outObjKey, int algorithm)
		throws CipherException
	{
		switch (obj.get_type()) {
		case PdfObj.TYPE_STRING: {
			PdfObjString str = (PdfObjString) obj;
			str.set_data(crypt(str.get_data(), inObjKey, outObjKey, algorithm));
			break;
		}
		case PdfObj.TYPE_ARRAY: {
			PdfObjArray array = (PdfObjArray) obj;
			for (int i = 0; i < array.get_size(); i++) {
				crypt(array.get_rawObj(i), inObjKey, outObjKey, algorithm);
			}
			break;
		}
		case PdfObj.TYPE_STREAM: {
			PdfObjStream stream = (PdfObjStream) obj;
			stream.set_data(crypt(stream.get_data(), inObjKey, outObjKey, algorithm));
		}
		// fall through: the stream dictionary
		case PdfObj.TYPE_DICT:
			for (Map.Entry<String, PdfObj> e : ((PdfObjDict) obj).entries()) {
				crypt(e.getValue(), inObjKey, outObjKey, algorithm);
			}
			break;
		default:
			break;
		}
	}

	private static byte[] crypt(byte[] data, byte[] inObjKey, byte[] outObjKey, int algorithm)
		throws CipherException
	{
		byte[] plain = PdfEncrypt.crypt(false, data, inObjKey, algorithm);
		return (outObjKey != null) ? PdfEncrypt.crypt(true, plain, outObjKey, algorithm) : plain;
	}
}
