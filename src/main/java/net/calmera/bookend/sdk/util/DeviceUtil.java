/*
 * Answers device questions: the app's external files path, whether external storage is mounted,
 * whether USB debugging is on, whether the device is rooted and whether it is an emulator. Each of
 * the last three checks first looks for its own text file at the external storage root and returns
 * false when that file exists. Otherwise it asks the system setting, RootBeer or BookendUtil
 * respectively.
 */
package net.calmera.bookend.sdk.util;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.scottyab.rootbeer.RootBeer;

import net.calmera.bookendlib.Logput;

public class DeviceUtil {

	/**
	 * アプリ固有の外部ファイルディレクトリのパスを返す.
	 *
	 * @param context
	 * @return
	 */
	public static String getExternalFilesDir(Context context) {
		// Requires shared storage to be available, because getExternalFilesDir can return null and
		// the getPath call then throws.
		return context.getExternalFilesDir(null).getPath();
	}

	public static boolean isAvailableExternalStorage(Context context) {
		// Only MEDIA_MOUNTED counts as available, so a read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isUsbDebugModeOn(Context context) {
		String control_path = Environment.getExternalStorageDirectory().getPath() + "/USB_DEBUG.txt";
		if (Util.checkFile(control_path)) {
			return false;
		} else {
			try {
				// Reads the global ADB_ENABLED key, where 1 means on. A missing setting is logged
				// and reported as false.
				return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED) == 1;
			} catch (Settings.SettingNotFoundException e) {
				Logput.e(e.getMessage(), e);
			}
		}
		return false;
	}

	public static boolean isRootDevice(Context context) {
		String control_path = Environment.getExternalStorageDirectory().getPath() + "/ROOT_DEVICE.txt";
		if (Util.checkFile(control_path)) {
			return false;
		} else {
			RootBeer rootBeer = new RootBeer(context);
			// Uses RootBeer's root detection without its BusyBox check.
			if (rootBeer.isRootedWithoutBusyBoxCheck()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEmulator(Context context) {
		String control_path = Environment.getExternalStorageDirectory().getPath() + "/EMULATOR.txt";
		if (Util.checkFile(control_path)) {
			return false;
		} else if (BookendUtil.isEmulator()) {
			return true;
		}
		return false;
	}
}
