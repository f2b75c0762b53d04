package net.calmera.bookend.sdk;

import android.content.Context;

import java.io.File;

import net.calmera.bookend.sdk.api.data.AppSetting;

/**
 * Folders of the custom annotation stamps: DownloadCustomStampTask fills the image folder
 * (ST1.png ... ST100.png); the PDF viewer gets both folders (older versions by path).
 */
public class FilePathManager {

    public static File getCustomStampImageDir() {
        return new File(getCustomStampDir(), "image");
    }

    public static File getCustomStampCacheDir() {
        return new File(getCustomStampDir(), "cache");
    }

    private static File getCustomStampDir() {
        Context context = AppSetting.getInstance().app_context;
        File base = context.getExternalFilesDir(null);
        return new File((base != null) ? base : context.getFilesDir(), "custom_stamp");
    }
}
