package net.calmera.krpdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads PDF objects from a file (buffered; seeks the file before each read, so several readers may share it).
 */
class PdfObjReader {

	private RandomAccessFile _file;

	private PdfXrefReader _resolver;

	private byte[] _buf = new byte[8192];

	private long _bufStart = 0;

	private int _bufLen = 0;

	private long _pos;

	PdfObjReader(RandomAccessFile file, PdfXrefReader resolver, long pos)
	{
		_file = file;
		_resolver = resolver;
		_pos = pos;
	}

	void seek(long pos)
	{
		_pos = pos;
	}

	private int peek()
		throws IOException
	{
		if ((_pos < _bufStart) || (_pos >= _bufStart + _bufLen)) {
			_bufStart = _pos;
			_file.seek(_pos);
			_bufLen = Math.max(0, _file.read(_buf, 0, _buf.length));
			if (_bufLen == 0) {
				return -1;
			}
		}
		return _buf[(int) (_pos - _bufStart)] & 0xff;
	}

	private int read()
		throws IOException
	{
		int c = peek();
		if (c >= 0) {
			_pos++;
		}
		return c;
	}

	private static boolean isWhite(int c)
	{
		return (c == 0) || (c == 9) || (c == 10) || (c == 12) || (c == 13) || (c == 32);
	}

	private static boolean isDelimiter(int c)
	{
		return "()<>[]{}/%".indexOf(c) >= 0;
	}

	private void skipWhite()
		throws IOException
	{
		int c;
		while ((c = peek()) >= 0) {
			if (c == '%') {
				while ((c = peek()) >= 0 && c != '\r' && c != '\n') {
					_pos++;
				}
			} else if (isWhite(c)) {
				_pos++;
			} else {
				break;
			}
		}
	}

	/** The next run of regular characters ("" at a delimiter or the end). */
	String readToken()
		throws IOException
	{
		skipWhite();
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = peek()) >= 0 && !isWhite(c) && !isDelimiter(c)) {
			sb.append((char) c);
			_pos++;
		}
		return sb.toString();
	}

	static boolean isInteger(String s)
	{
		return s.matches("[+-]?[0-9]+");
	}

	static int parseInt(String s)
		throws InvalidPdfException
	{
		if (!isInteger(s)) {
			throw new InvalidPdfException("integer expected: " + s);
		}
		return Integer.parseInt(s);
	}

	PdfObj readObject()
		throws IOException, InvalidPdfException
	{
		skipWhite();
		int c = peek();
		if (c == '/') {
			_pos++;
			return readName();
		} else if (c == '(') {
			_pos++;
			return readLiteralString();
		} else if (c == '<') {
			_pos++;
			if (peek() == '<') {
				_pos++;
				return readDict();
			}
			return readHexString();
		} else if (c == '[') {
			_pos++;
			PdfObjArray array = new PdfObjArray(_resolver);
			while (true) {
				skipWhite();
				if (peek() == ']') {
					_pos++;
					return array;
				}
				array.add(readObject());
			}
		}

		long start = _pos;
		String token = readToken();
		if (token.equals("true") || token.equals("false") || token.equals("null")) {
			return new PdfObj(token);
		}
		if (isInteger(token)) {
			// "n g R" is an indirect reference
			long after = _pos;
			String gen = readToken();
			if (isInteger(gen) && readToken().equals("R")) {
				return new PdfObjIndirectRef(Integer.parseInt(token), Integer.parseInt(gen));
			}
			_pos = after;
			return new PdfObjNumeric(token);
		}
		if (token.matches("[+-]?[0-9]*\\.[0-9]*")) {
			return new PdfObjNumeric(token);
		}
		throw new InvalidPdfException("unexpected data at " + start + ": '" + (token.isEmpty() ? String.valueOf((char) c) : token) + "'");
	}

	private PdfObjName readName()
		throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = peek()) >= 0 && !isWhite(c) && !isDelimiter(c)) {
			_pos++;
			if (c == '#') {
				String hex = "" + (char) read() + (char) read();
				c = Integer.parseInt(hex, 16);
			}
			sb.append((char) c);
		}
		return new PdfObjName(sb.toString());
	}

	private PdfObjString readLiteralString()
		throws IOException, InvalidPdfException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int depth = 1;
		while (true) {
			int c = read();
			if (c < 0) {
				throw new InvalidPdfException("unterminated string");
			}
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (--depth == 0) {
					break;
				}
			} else if (c == '\r') {
				// an end-of-line in a string is a line feed
				if (peek() == '\n') {
					_pos++;
				}
				c = '\n';
			} else if (c == '\\') {
				c = read();
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case '\r':
					if (peek() == '\n') {
						_pos++;
					}
					continue;
				case '\n':
					continue;
				default:
					if (c >= '0' && c <= '7') {
						int v = c - '0';
						for (int i = 0; i < 2 && peek() >= '0' && peek() <= '7'; i++) {
							v = v * 8 + (read() - '0');
						}
						c = v & 0xff;
					}
					break;
				}
			}
			bout.write(c);
		}
		return new PdfObjString(bout.toByteArray());
	}

	private PdfObjString readHexString()
		throws IOException, InvalidPdfException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int hi = -1;
		while (true) {
			int c = read();
			if (c == '>') {
				break;
			}
			if ((c < 0) || (!isWhite(c) && Character.digit(c, 16) < 0)) {
				throw new InvalidPdfException("invalid hex string");
			}
			if (isWhite(c)) {
				continue;
			}
			if (hi < 0) {
				hi = Character.digit(c, 16);
			} else {
				bout.write((hi << 4) | Character.digit(c, 16));
				hi = -1;
			}
		}
		if (hi >= 0) {
			bout.write(hi << 4);
		}
		return new PdfObjString(bout.toByteArray());
	}

	private PdfObjDict readDict()
		throws IOException, InvalidPdfException
	{
		PdfObjDict dict = new PdfObjDict(_resolver);
		while (true) {
			skipWhite();
			if (peek() == '>') {
				_pos++;
				if (read() != '>') {
					throw new InvalidPdfException("'>>' expected at " + _pos);
				}
				return dict;
			}
			PdfObj key = readObject();
			if (key.get_type() != PdfObj.TYPE_NAME) {
				throw new InvalidPdfException("dictionary key expected at " + _pos);
			}
			dict.set_obj(((PdfObjName) key).get_data(), readObject());
		}
	}

	/**
	 * Reads "n g obj ... endobj" at the current position; a dictionary followed by "stream" gives a PdfObjStream.
	 */
	PdfObj readIndirectObject()
		throws IOException, InvalidPdfException
	{
		long start = _pos;
		int objNum = parseInt(readToken());
		parseInt(readToken());
		if (!readToken().equals("obj")) {
			throw new InvalidPdfException("'obj' expected at " + start);
		}
		PdfObj obj = readObject();

		if (obj.get_type() == PdfObj.TYPE_DICT) {
			long afterDict = _pos;
			if (readToken().equals("stream")) {
				int c = read();
				if ((c == '\r') && (peek() == '\n')) {
					_pos++;
				}
				obj = new PdfObjStream((PdfObjDict) obj, readStreamData((PdfObjDict) obj));
			} else {
				_pos = afterDict;
			}
		}
		obj._objNum = objNum;
		return obj;
	}

	/** The stream data: /Length bytes when "endstream" follows them, else up to the next "endstream". */
	private byte[] readStreamData(PdfObjDict dict)
		throws IOException, InvalidPdfException
	{
		long dataStart = _pos;
		PdfObj lenObj = dict.get_obj("Length");
		if ((lenObj != null) && (lenObj.get_type() == PdfObj.TYPE_NUMERIC)) {
			int len = ((PdfObjNumeric) lenObj).get_dataByInt();
			if ((len >= 0) && (dataStart + len <= _file.length())) {
				byte[] data = new byte[len];
				_file.seek(dataStart);
				_file.readFully(data);
				_pos = dataStart + len;
				if (readToken().equals("endstream")) {
					return data;
				}
			}
		}

		// /Length is missing or wrong: search for "endstream"
		_pos = dataStart;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] end = "endstream".getBytes("ISO-8859-1");
		int matched = 0;
		int c;
		while ((c = read()) >= 0) {
			bout.write(c);
			matched = (c == end[matched]) ? matched + 1 : ((c == end[0]) ? 1 : 0);
			if (matched == end.length) {
				byte[] data = bout.toByteArray();
				int len = data.length - end.length;
				if ((len > 0) && (data[len - 1] == '\n')) {
					len--;
				}
				if ((len > 0) && (data[len - 1] == '\r')) {
					len--;
				}
				byte[] result = new byte[len];
				System.arraycopy(data, 0, result, 0, len);
				return result;
			}
		}
		throw new InvalidPdfException("endstream not found after " + dataStart);
	}
}
