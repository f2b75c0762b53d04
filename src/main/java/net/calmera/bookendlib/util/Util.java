/*
 * Copies an input stream to an output stream in chunks of bufferSize bytes until read reports end
 * of stream; neither stream is flushed or closed here.
 */
package net.calmera.bookendlib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ユーティリティクラス
 */
public class Util {
	public static void copyStream(final InputStream in, final OutputStream out, final int bufferSize)
			throws IOException
	{
		final byte buf[] = new byte[bufferSize];
		int len;
		while ((len = in.read(buf, 0, bufferSize)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
