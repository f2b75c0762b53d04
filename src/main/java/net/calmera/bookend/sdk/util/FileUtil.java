/*
 * File helpers for reading whole files into memory, writing byte arrays, creating directory trees,
 * handling extensions, copying and deleting files or trees, and renaming over an existing target.
 * Reads and writes go through Util.copyStream. Copying and deleting recurse into directories, and
 * deleteFileAndDirectory chooses between a single delete and deleteDirectory.
 */
package net.calmera.bookend.sdk.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.calmera.bookendlib.Logput;

/**
 * ファイル操作Utilityクラス.
 *
 */
public class FileUtil {

	/**
	 * ファイルを読み、バイト配列を取得する.
	 * @param file
	 * @param buf_size
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static byte[] readFileData(File file, int buf_size) throws FileNotFoundException, IOException {
		ByteArrayOutputStream b_stream = new ByteArrayOutputStream();
		FileInputStream fin = new FileInputStream(file);
		try {
			// The whole file ends up in memory, so buf_size only sets the chunk size. The input is
			// closed in finally even when copying fails.
			Util.copyStream(fin, b_stream, buf_size);
		} finally {
			fin.close();
		}
		byte[] ret = b_stream.toByteArray();
		b_stream.close();
		return ret;
	}

	/**
	 * ファイルを読み、バイト配列を取得する.
	 * ここでのバッファサイズは4096固定.
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static byte[] readFileData(File file) throws FileNotFoundException, IOException {
		return readFileData(file, 4096);
	}

	/**
	 * ファイルを読み、文字列に変換する.
	 * 文字エンコーディングを指定する.
	 * @param file
	 * @param encoding 文字エンコーディング
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileData(File file, String encoding) throws FileNotFoundException, IOException {
		byte[] data = FileUtil.readFileData(file, 4096);
		// An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
		return new String(data, encoding);
	}

	/**
	 * ファイルにバイト列を書き出す.
	 * @param file
	 * @param append 既存のファイルの末尾に追記する場合true.createまたはoverwriteの場合はfalse
	 * @throws IOException
	 */
	public static void write(File file, byte[] data, boolean append) throws IOException {
		ByteArrayInputStream b_stream = new ByteArrayInputStream(data);
		FileOutputStream fout = new FileOutputStream(file, append);
		BufferedOutputStream bout = new BufferedOutputStream(fout);
		try {
			// Closing bout in finally flushes its buffered bytes into the file; without the close
			// the tail of the data could be lost.
			Util.copyStream(b_stream, bout, 4096);
		} finally {
			b_stream.close();
			bout.close();
		}
	}

	/**
	 * ファイルにバイト列を書き出す.
	 * @param file
	 * @throws IOException
	 */
	public static void write(File file, byte[] data) throws IOException {
		write(file, data, false);
	}

	/**
	 * ディレクトリが存在しないときに作成する. 
	 * ディレクトリ階層が存在しないときは、途中のディレクトリも作成する. 
	 * @param dir
	 * @return 作成したときはtrue, そうでないときはfalse
	 * @throws IOException
	 */
	public static boolean mkdir_p(File dir) throws IOException {
		boolean ret = false;
		if (!dir.exists()) {
			// mkdirs also creates any missing parents, and false means the directory could not be
			// created.
			if (!dir.mkdirs()) {
				throw new IOException("File.mkdirs() failed.");
			}
			ret = true;
		} else if (!dir.isDirectory()) {
			throw new IOException("Cannot create path. " + dir.toString() + " already exists and is not a directory.");
		}
		return ret;
	}

	public static boolean mkdir_p(String dir_path) throws IOException {
		// A null or empty path returns false without touching the file system.
		if (dir_path != null && dir_path.length() != 0) {
			File dir = new File(dir_path);
			return mkdir_p(dir);
		} else {
			return false;
		}
	}

	/**
	 * ファイル名から拡張子を取得する. 
	 * 拡張子がない場合は、空文字列を返す.また、ディレクトリの場合も空文字列を返す.
	 * @param file_name
	 * @return
	 */
	public static String getFileExtension(String file_name) {
		// Takes the text from the last dot, dot included, so a.tar.gz gives .gz. If a separator
		// follows that dot, as in dir.v1/file, the dot belongs to a directory and an empty string
		// is returned.
		int last = file_name.lastIndexOf(".");
		if (last != -1) {
			String ext_name = file_name.substring(last);
			if (ext_name.indexOf(File.separator) != -1) {
				return "";
			} else {
				return ext_name;
			}
		} else {
			return "";
		}
	}

	/**
	 * ファイルの拡張子を変更する.
	 * ファイルは作成しない. 拡張子は"."を含めること.
	 * @param file
	 * @param new_extension 新しい拡張子. "."を含むこと.
	 * @return
	 */
	public static File changeFileExtention(File file, String new_extension) throws IOException {
		String old_name = file.getName();
		// Only the part after the last dot is replaced, so report.tar.gz with .zip becomes
		// report.tar.zip. A name without a dot gets the extension appended.
		int i = old_name.lastIndexOf(".");
		String new_name = null;
		if (i == -1) {
			new_name = old_name + new_extension;
		} else {
			new_name = old_name.substring(0, i) + new_extension;
		}
		return new File(file.getParentFile(), new_name);
	}

	/**
	 * 存在チェック.
	 * @param path
	 * @return
	 */
	public static boolean isExist(String path) {
		boolean ret = false;
		if (StringUtil.isNotEmpty(path)) {
			ret = (new File(path)).exists();
		}
		return ret;
	}

	public static void copyFile(File src, File dst) throws IOException {
		int size = 0;
		// Copies in 1 MiB chunks. dst is created or truncated, and both streams are closed even
		// when a read or write fails.
		int BUFF_SIZE = 1024 * 1024;
		byte[] buff = new byte[BUFF_SIZE];
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = new FileOutputStream(dst);
		try {
			while (true) {
				size = fis.read(buff);
				if (-1 == size) {
					break;
				}
				fos.write(buff, 0, size);
			}
		} finally {
			fis.close();
			fos.close();
		}
	}

	public static void copyDirectory(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			// Missing target directories are created with their parents. Each entry is then copied
			// recursively, so nested folders keep their structure.
			if (!dst.exists()) {
				dst.mkdirs();
			};
			String list[] = src.list();
			for(int i = 0; i < list.length; i++) {
				copyDirectory(new File(src, list[i]), new File(dst, list[i]));
			}
		} else {
			copyFile(src,dst);
		}
	}

	/**
	 * ファイルまたはディレクトリを削除する.
	 * @param path
	 */
	public static void deleteFileAndDirectory(File path) {
		// A missing path is not a directory, so it falls through to the single delete.
		if (path.isDirectory()) {
			deleteDirectory(path);
		} else {
			Logput.v("Delete file: " + path);
			path.delete();
		}
	}

	/**
	 * ディレクトリを削除する.
	 * @param dir
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir.exists()) {
			// Children are deleted before their directory because File.delete only removes empty
			// directories. A null listing skips straight to deleting the directory itself.
			File[] files = dir.listFiles();
			if (files != null) {
				for(int i = 0; i < files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						Logput.v("Delete dir: " + files[i]);
						files[i].delete();
					}
				}
			}
		}
		Logput.v("Delete dir: " + dir);
		// Returns false when dir did not exist or something inside it could not be removed.
		return dir.delete();
	}

	public static void renameWithOverWrite(File before, File after) {
		File pre = null;
		// 既存のファイルと重ならない一時ファイル名を探す
		for (int p = 0; ; p++) {
			// Tries before~0, before~1 and so on until a free name is found, which becomes the
			// backup slot for the current target.
			pre = new File(before.getAbsoluteFile() + "~" + Integer.toString(p));
			if (!pre.exists()) {
				break;
			}
		}
		// The existing target is moved aside first, because renameTo may fail when the destination
		// exists.
		if (after.exists()) {
			after.renameTo(pre);
		}
		// If the rename fails, the moved-aside target is put back, so after keeps its old content.
		if (!before.renameTo(after) && pre.exists()) pre.renameTo(after);
		// On success the old target, now at the backup name, is discarded.
		if (pre.exists()) pre.delete();
	}
}
