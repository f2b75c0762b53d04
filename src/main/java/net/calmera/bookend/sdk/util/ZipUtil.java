/*
 * Packs a folder tree into a zip file, and unpacks a zip file into a folder. zip walks the tree
 * depth-first through addToZip, which writes an entry only for each file, so empty folders are not
 * stored. Entry names join folder names with '/', whatever the platform separator is. unzip
 * creates folder entries as folders and writes every other entry to its own file under dstDir.
 */
package net.calmera.bookend.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of folders.
 */
public class ZipUtil {

	private static final int BUFF_SIZE = 8192;

	/** Packs every file under srcDir into zipPath, named by their paths relative to srcDir. */
	public static void zip(String srcDir, String zipPath) throws IOException {
		File root = new File(srcDir);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			addToZip(out, root, "");
		} finally {
			// Closing in finally releases the output file even when adding an entry fails.
			out.close();
		}
	}

	private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a readable folder, and then this branch adds
		// nothing.
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				// The trailing '/' makes the names of nested files relative paths such as
				// "a/b.txt".
				addToZip(out, f, name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(f);
				try {
					Util.copyStream(in, out, BUFF_SIZE);
				} finally {
					in.close();
				}
				// Each entry is closed before the next putNextEntry.
				out.closeEntry();
			}
		}
	}

	/** Unpacks zipPath into dstDir, making the folders it needs. */
	public static void unzip(String zipPath, String dstDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File f = new File(dstDir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Creating the parents is needed because an archive may hold a file entry without
				// separate entries for its folders.
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					Util.copyStream(in, out, BUFF_SIZE);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
