/*
 * Removes decrypted copies left on disk and locates the directories used for them. The cleanup
 * first reads the file names recorded in Preferences and clears that record before deleting
 * anything. It then empties the Huawei and Adobe Reader directories, each step in its own try, so
 * one failure does not stop the others. The get-file methods create their directory and return a
 * handle inside it, and the matching delete-all methods later remove that directory with its
 * contents.
 */
package net.calmera.bookend.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookendlib.Logput;

/**
 * 復号化ファイルユーティリティ.
 *
 */
public class DecryptFileUtil {

	public static void deleteRemainingDecryptedFiles() {
		AppSetting app_setting = AppSetting.getInstance();
		try {
			Preferences prefs = Preferences.getInstance(app_setting.app_context);
			String[] file_names = prefs.getDecryptedFileNames();
			if (file_names != null) {
				// The record is cleared before any deletion, so a name whose deletion fails is not
				// retried on a later run.
				prefs.clearDecryptedFileNames();
				for (int i=0; i<file_names.length; i++) {
					if (StringUtil.isNotEmpty(file_names[i])) {
						// A name containing a slash is treated as a full path and deleted with any
						// subtree. A bare name is an app-private file removed through
						// Context.deleteFile.
						if (file_names[i].indexOf("/") != -1) {
							FileUtil.deleteFileAndDirectory(new File(file_names[i]));
						} else {
							app_setting.app_context.deleteFile(file_names[i]);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Errors are only logged, so the two directory cleanups below still run.
			Logput.e("Ignored exception.", e);
		}

		try {
			deleteAllFilesForHuaweiDevice(app_setting.app_context);
		} catch (Throwable e) {
			Logput.e("Ignored exception.", e);
		}

		try {
			deleteAllFilesForAdobeReader(app_setting.app_context);
		} catch (Throwable e) {
			Logput.e("Ignored exception.", e);
		}
	}

	/**
	 * Adobe Reader用の復号ファイルのハンドルを返す.
	 * @param context
	 * @param file_name
	 * @return
	 */
	public static File getFileForAdobeReader(Context context, String file_name) {
		File dir = getDirForAdobeReader(context);
		dir.mkdirs();
		return new File(dir, file_name);
	}

	public static void deleteAllFilesForAdobeReader(Context context) {
		File decrypted_dir = getDirForAdobeReader(context);
		FileUtil.deleteFileAndDirectory(decrypted_dir);
	}

	public static File getDirForAdobeReader(Context context) {
		// On Android R (API 30) and later the folder is ar under the external storage root. On
		// earlier versions it sits in the app's external cache directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return new File(Environment.getExternalStorageDirectory(), "ar");
		} else {
			File dir = context.getExternalCacheDir();
			return new File(dir, "ar");
		}
	}

	/**
	 * ファーウェイ社製デバイス用の復号ファイルのハンドルを返す.
	 * @param context
	 * @param file_name
	 * @return
	 */
	public static File getFileForHuaweiDevice(Context context, String file_name) {
		File dir = getDirForHuaweiDevice(context);
		dir.mkdirs();
		return new File(dir, file_name);
	}

	public static void deleteAllFilesForHuaweiDevice(Context context) {
		File decrypted_dir = getDirForHuaweiDevice(context);
		FileUtil.deleteFileAndDirectory(decrypted_dir);
	}

	public static File getDirForHuaweiDevice(Context context) {
		// FileProviderUtil copies files into this internal cache folder when the provider rejects
		// their original location.
		File dir = context.getCacheDir();
		return new File(dir, "huawei");
	}

	/**
	 * Deletes the file named after the file of the specified ContentInfo with .pdf extention added.
	 */
	public static void deleteDecryptedPdfFile(Context context, ContentInfo cinfo) {
		// Only the last path segment of cinfo.file_path is used, so a path ending in book.dat
		// deletes the app-private file book.dat.pdf.
		String org_file_name = new File(cinfo.file_path).getName();
		String file_name = org_file_name + ".pdf";
		context.deleteFile(file_name);
	}
}
