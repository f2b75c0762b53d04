package net.calmera.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;

/**
 * PNG predictors (PDF /Predictor 10-15) for rows of one byte per pixel (/Colors 1, /BitsPerComponent 8),
 * as xref and object streams use them. Predictor 1 (none) leaves the data as it is; 2 (TIFF) is not supported.
 * Encoding writes every row with the PNG filter predictor - 10 (15, "optimum", uses Up).
 */
public class PngPredictor {

	public static byte[] process(boolean isEncode, byte[] data, int predictor, int columns)
		throws DataFormatException
	{
		if (predictor < 10) {
			if (predictor == 1) {
				return data;
			}
			throw new DataFormatException("predictor " + predictor + " is not supported.");
		}
		if (columns <= 0) {
			columns = 1;
		}
		int rows = isEncode ? (data.length + columns - 1) / columns : data.length / (columns + 1);
		byte[] out = new byte[isEncode ? rows * (columns + 1) : rows * columns];
		byte[] prev = new byte[columns];
		byte[] cur = new byte[columns];
		int encType = (predictor == 15) ? 2 : predictor - 10;

		for (int r = 0; r < rows; r++) {
			if (isEncode) {
				int len = Math.min(columns, data.length - r * columns);
				Arrays.fill(cur, (byte) 0);
				System.arraycopy(data, r * columns, cur, 0, len);
				int o = r * (columns + 1);
				out[o] = (byte) encType;
				for (int i = 0; i < columns; i++) {
					out[o + 1 + i] = (byte) (cur[i] - predict(encType, cur, prev, i));
				}
			} else {
				int o = r * (columns + 1);
				int type = data[o];
				for (int i = 0; i < columns; i++) {
					cur[i] = (byte) (data[o + 1 + i] + predict(type, cur, prev, i));
				}
				System.arraycopy(cur, 0, out, r * columns, columns);
			}
			byte[] t = prev; prev = cur; cur = t;
		}
		return out;
	}

	public static void processWithFile(boolean isEncode, File input, File output, int predictor, int columns)
		throws IOException, DataFormatException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(input);
		try {
			FileUtil.copy(in, bout);
		} finally {
			in.close();
		}
		byte[] data = bout.toByteArray();
		OutputStream out = new FileOutputStream(output);
		try {
			out.write(process(isEncode, data, predictor, columns));
		} finally {
			out.close();
		}
	}

	/** The PNG filter's prediction of byte i of a row (left = i - 1, up = prev[i]). */
	private static int predict(int type, byte[] cur, byte[] prev, int i)
		throws DataFormatException
	{
		int a = (i > 0) ? (cur[i - 1] & 0xff) : 0;
		int b = prev[i] & 0xff;
		int c = (i > 0) ? (prev[i - 1] & 0xff) : 0;
		switch (type) {
		case 0:
			return 0;
		case 1:
			return a;
		case 2:
			return b;
		case 3:
			return (a + b) / 2;
		case 4:
			int p = a + b - c;
			int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
			return (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c;
		default:
			throw new DataFormatException("unknown PNG filter type " + type);
		}
	}
}
