/*
 * Builds a content URI for a file through a FileProvider whose authority gets
 * AppSetting.custom_name appended when that is set. If the provider rejects the file, versions
 * below Android N fall back to a file URI. Newer versions copy the file into the Huawei cache
 * folder, delete the original and ask the provider again.
 */
package net.calmera.bookend.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookendlib.Logput;

public class FileProviderUtil {

	public static Uri getUriForFile(Context context, File file) throws IOException {
		Uri uri = null;
		try {
			uri = FileProvider.getUriForFile(context, getFileProviderAuthority(), file);
		} catch (IllegalArgumentException e) {
			Logput.e("Exception for FileProvider.getUriForFile.", e);
			// Below Android N (API 24) a plain file URI is used for the file in place.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				// Android N未満ではファイルURIをそのまま使う
				uri = Uri.fromFile(file);
			} else {
				/*
				 * Huaweiなどの機種に対応：
				 * キャッシュディレクトリ内のhuaweiフォルダにコピーしてからURIを取得する.
				 */
				File dest = DecryptFileUtil.getFileForHuaweiDevice(context, file.getName());
				FileUtil.copyFile(file, dest);
				
				// 元ファイルは削除
				file.delete();
				
				// The returned URI points at the copy. If the provider also rejects this folder,
				// the IllegalArgumentException now escapes to the caller.
				uri = FileProvider.getUriForFile(context, getFileProviderAuthority(), dest);
			}
		} 
		return uri;
	}

	private static String getFileProviderAuthority() {
		AppSetting app_setting = AppSetting.getInstance();
		if (app_setting.custom_name != null) {
			// The custom name is appended with no separator, so the result must equal the
			// authority declared for the provider in the manifest.
			return "net.calmera.bookend.contentFileProvider" + app_setting.custom_name;
		} else {
			return "net.calmera.bookend.contentFileProvider";
		}
	}
}
