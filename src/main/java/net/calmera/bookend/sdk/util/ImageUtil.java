/*
 * Decodes a bitmap from a file path or a URL, shrunk so that neither side is larger than maxSize.
 * Each load takes two passes: the first reads only the image size, sampleSize picks a power-of-two
 * reduction from it, and the second decodes at that reduction. The URL loader buffers the whole
 * download in memory so that both passes can read the same bytes.
 */
package net.calmera.bookend.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import net.calmera.bookendlib.util.URLUtil;

/**
 * Loads images scaled down so that neither side passes a given size.
 */
public class ImageUtil {

	public static Bitmap loadImageFromFileWithMaxSize(String path, int maxSize) {
		if (path == null || !new File(path).isFile()) {
			// A null path, a missing file or a directory gives null without decoding.
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, maxSize);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap loadImageFromURLWithMaxSize(String url, int maxSize) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = URLUtil.openStream(url);
		try {
			Util.copyStream(in, buf, 8192);
		} finally {
			in.close();
		}
		byte[] data = buf.toByteArray();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = sampleSize(opts, maxSize);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private static int sampleSize(BitmapFactory.Options opts, int maxSize) {
		int size = 1;
		// The size doubles until both sides fit. For example, 3000x2000 with maxSize 1000 tries 1
		// (3000 > 1000), then 2 (1500 > 1000), then 4 (750 and 500), so it returns 4.
		while (opts.outWidth / size > maxSize || opts.outHeight / size > maxSize) {
			size *= 2;
		}
		return size;
	}
}
