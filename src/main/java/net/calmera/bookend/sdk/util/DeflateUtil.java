package net.calmera.bookend.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * DEFLATEユーティリティクラス.
 *
 */
public class DeflateUtil {

	/**
	 * バイト配列をDeflate圧縮する.
	 * @param data
	 * @param buf_size
	 * @return
	 * @throws IOException
	 */
	public static byte[] deflate(byte[] data, int buf_size) throws IOException {
		Deflater deflate = new Deflater();
		deflate.setInput(data);
		deflate.finish();
		ByteArrayOutputStream b_stream = new ByteArrayOutputStream();
		byte[] temp_buf = new byte[buf_size];
		while (!deflate.finished()) {
			int byte_count = deflate.deflate(temp_buf);
			b_stream.write(temp_buf, 0, byte_count);
		}
		b_stream.close();
		return b_stream.toByteArray();
	}

	/**
	 * バイト配列をInflate展開(解凍)する.
	 * @param data
	 * @param buf_size
	 * @return
	 * @throws DataFormatException
	 * @throws IOException
	 */
	public static byte[] inflate(byte[] data, int buf_size) throws DataFormatException, IOException {
		Inflater infrater = new Inflater();
		infrater.setInput(data);
		ByteArrayOutputStream b_stream = new ByteArrayOutputStream();
		byte[] temp_buf = new byte[buf_size];
		while (!infrater.finished()) {
			int size = infrater.inflate(temp_buf);
			if (size == 0 && (infrater.needsInput() || infrater.needsDictionary())) {
				// the data ends, or asks for a dictionary, before the stream does
				throw new DataFormatException("Incomplete deflate data.");
			}
			b_stream.write(temp_buf, 0, size);
		}
		b_stream.close();
		return b_stream.toByteArray();
	}

}
