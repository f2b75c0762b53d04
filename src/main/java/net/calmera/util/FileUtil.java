package net.calmera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the PDF library.
 */
public class FileUtil {

	private static final int BUFFER_SIZE = 64 * 1024;

	/** One buffer shared by all copies while the static buffer is enabled (null when disabled). */
	private static byte[] _staticBuffer = null;

	/**
	 * Enables or disables the shared copy buffer (saves one allocation per copy).
	 * @param isEnable
	 */
	public static synchronized void setStaticBuffer(boolean isEnable)
	{
		_staticBuffer = isEnable ? new byte[BUFFER_SIZE] : null;
	}

	/**
	 * Copies input over output.
	 * @param input
	 * @param output
	 * @throws IOException
	 */
	public static void copy(File input, File output)
		throws IOException
	{
		InputStream in = new FileInputStream(input);
		try {
			OutputStream out = new FileOutputStream(output);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	static void copy(InputStream in, OutputStream out)
		throws IOException
	{
		synchronized (FileUtil.class) {
			byte[] buf = (_staticBuffer != null) ? _staticBuffer : new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}
}
