package net.calmera.bookend.sdk.asynctask;

import android.os.AsyncTask;

import java.io.File;

import net.calmera.bookend.sdk.FilePathManager;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookend.sdk.server.api.GetAnnotationStampInfo;
import net.calmera.bookend.sdk.util.DateUtil;
import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.sdk.util.ZipUtil;
import net.calmera.bookendlib.Logput;

/**
 * Downloads the custom annotation stamps changed since the last download (GetAnnotationStampInfo
 * with the date the Preferences keep). A reply with a download URL brings a zip of the stamp
 * images, which replaces the image folder and clears the viewer's stamp cache. The date is stored
 * only after success, so a failed download is retried at the next start. The result is true on
 * success.
 */
public class DownloadCustomStampTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        AppSetting app = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(app.app_context);
        // taken before the request, so stamps changed meanwhile come again next time
        String sync_date = DateUtil.calendarToString(DateUtil.getNowUTC());
        try {
            GetAnnotationStampInfo.Param param = new GetAnnotationStampInfo.Param();
            param.libraryId = pref.getLibraryID();
            param.accessCode = pref.getAccessCode();
            param.userId = pref.getUserID();
            param.lastSyncDate = pref.getLastSyncDateCustomStamp();
            GetAnnotationStampInfo.Response response = GetAnnotationStampInfo.exec(param, app.environment, app.network_setting);

            if (StringUtil.isNotEmpty(response.downloadUrl)) {
                File zip_file = new File(app.app_context.getCacheDir(), "custom_stamp.zip");
                HttpRequest request = new HttpRequest();
                request.sendGetRequest(response.downloadUrl, BookendServerRequest.createHttpRequestSetting(app.network_setting));
                request.downloadToFile(zip_file, 10 * 1024, null, null);

                File image_dir = FilePathManager.getCustomStampImageDir();
                FileUtil.deleteFileAndDirectory(image_dir);
                FileUtil.deleteFileAndDirectory(FilePathManager.getCustomStampCacheDir());
                FileUtil.mkdir_p(image_dir);
                ZipUtil.unzip(zip_file.getAbsolutePath(), image_dir.getAbsolutePath());
                zip_file.delete();
            }
            pref.setLastSyncDateCustomStamp(sync_date);
            return true;
        } catch (Exception e) {
            Logput.e("custom stamp download failed", e);
            return false;
        }
    }
}
