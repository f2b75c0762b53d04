/*
 * A BufferedOutputStream that counts every byte handed to its write methods, so a caller can ask
 * for the output offset at which the next write will land, even while bytes still sit in the
 * buffer.
 */
package net.calmera.krpdflib;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * オブジェクトの位置を取得したい時のため
 */
public class CustomBufferedOutputStream extends BufferedOutputStream {

	/**
	 * Running count of bytes accepted since construction; buffered bytes are counted too, so it is
	 * a logical offset, not what has reached the underlying stream.
	 */
	private long position = 0;

	public CustomBufferedOutputStream(OutputStream out) {
		super(out);
		position = 0;
	}

	public CustomBufferedOutputStream(OutputStream out, int size) {
		super(out, size);
		position = 0;
	}

	public long getPosition() {
		return position;
	}

	@Override
	public synchronized void write(int oneByte) throws IOException {
		super.write(oneByte);
		position++;
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
		super.write(buffer, offset, length);
		// FilterOutputStream's write(byte[]) routes through this overload, so whole-array writes
		// are counted here as well.
		position += length;
	}
}
