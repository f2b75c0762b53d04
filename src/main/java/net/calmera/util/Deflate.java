package net.calmera.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * zlib (PDF FlateDecode) compression of byte arrays and files.
 */
public class Deflate {

	public static byte[] deflate(byte[] data)
		throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		deflate(new ByteArrayInputStream(data), bout);
		return bout.toByteArray();
	}

	public static byte[] inflate(byte[] data)
		throws IOException, DataFormatException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		inflate(new ByteArrayInputStream(data), bout);
		return bout.toByteArray();
	}

	public static void deflateWithFile(File input, File output)
		throws IOException
	{
		InputStream in = new FileInputStream(input);
		try {
			deflate(in, new FileOutputStream(output));
		} finally {
			in.close();
		}
	}

	public static void inflateWithFile(File input, File output)
		throws IOException, DataFormatException
	{
		InputStream in = new FileInputStream(input);
		try {
			inflate(in, new FileOutputStream(output));
		} finally {
			in.close();
		}
	}

	/** Compresses in to out and closes out. */
	private static void deflate(InputStream in, OutputStream out)
		throws IOException
	{
		DeflaterOutputStream dout = new DeflaterOutputStream(out);
		try {
			FileUtil.copy(in, dout);
		} finally {
			dout.close();
		}
	}

	/** Decompresses in to out and closes out; corrupt data gives DataFormatException. */
	private static void inflate(InputStream in, OutputStream out)
		throws IOException, DataFormatException
	{
		try {
			FileUtil.copy(new InflaterInputStream(in), out);
		} catch (ZipException e) {
			throw new DataFormatException(e.getMessage());
		} finally {
			out.close();
		}
	}
}
