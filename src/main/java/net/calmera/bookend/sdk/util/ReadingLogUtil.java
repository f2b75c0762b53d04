package net.calmera.bookend.sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.SendReadingLog;
import net.calmera.bookendlib.Logput;

/**
 * Reading logs. The viewers write their log into a temporary file (getTempFileForReadingLog,
 * getTempFileForBookendPDFViewer); when viewing stops, the log is stored as one file of the send
 * queue (createReadingLogFileOfBookend) and sendReadingLog posts the queued files, oldest first,
 * to the reading-log URL of the current environment (settings 406-408).
 * A queued file is the send body: a form-encoded header line
 * (LibraryID, UserID, ContentsID, Version), "\n", then the viewer's log data.
 */
public class ReadingLogUtil {

    /** Folder shared with the viewers, which write their log here. */
    public static File getTempDirForReadingLog() {
        Context context = AppSetting.getInstance().app_context;
        File base = context.getExternalFilesDir(null);
        File dir = new File((base != null) ? base : context.getFilesDir(), "reading_log_tmp");
        dir.mkdirs();
        return dir;
    }

    /** Log file of the EPUB viewer. */
    public static File getTempFileForReadingLog() {
        return new File(getTempDirForReadingLog(), "epubviewer.log");
    }

    /**
     * Log file of the bookend PDF viewer.
     * @param clear delete a log left from before
     */
    public static File getTempFileForBookendPDFViewer(boolean clear) {
        File file = new File(getTempDirForReadingLog(), "bepdfviewer.log");
        if (clear) {
            file.delete();
        }
        return file;
    }

    /** True when the app has the reading-log function (setting 400) and the user agreed (401). */
    public static boolean isEnabledLogFunc() {
        AppSetting app = AppSetting.getInstance();
        return app.reading_log.enable && Preferences.getInstance(app.app_context).getReadingLog();
    }

    /** Puts a log of a content into the send queue. */
    public static void createReadingLogFileOfBookend(String contentsID, String ver, byte[] data) throws IOException {
        AppSetting app = AppSetting.getInstance();
        Preferences pref = Preferences.getInstance(app.app_context);
        String header = "LibraryID=" + enc(pref.getLibraryID()) + "&UserID=" + enc(pref.getUserID())
                + "&ContentsID=" + enc(contentsID) + "&Version=" + enc(ver) + "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes("UTF-8"));
        out.write(data);

        File dir = getSendDir(app.app_context);
        FileUtil.mkdir_p(dir);
        File file = new File(dir, System.currentTimeMillis() + ".log");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, System.currentTimeMillis() + "_" + i + ".log");
        }
        FileUtil.write(file, out.toByteArray());
    }

    /**
     * Sends the queued logs; each one sent is deleted. Stops at the first failure, which is
     * thrown, and keeps that log and the later ones for the next call.
     */
    public static void sendReadingLog(Context context) throws IOException {
        File[] files = getSendDir(context).listFiles();
        if (files == null || files.length == 0) return;
        Arrays.sort(files);

        AppSetting app = AppSetting.getInstance();
        String url;
        switch (app.environment) {
            case 2:
                url = app.reading_log.url_send_reading_log_stg;
                break;
            case 3:
                url = app.reading_log.url_send_reading_log_user_stg;
                break;
            default:
                url = app.reading_log.url_send_reading_log;
                break;
        }

        for (File file : files) {
            try {
                SendReadingLog.exec(url, FileUtil.readFileData(file), app.network_setting);
            } catch (HttpErrorException e) {
                throw new IOException("SendReadingLog failed: " + e.getMessage(), e);
            }
            Logput.i("reading log sent: " + file.getName());
            file.delete();
        }
    }

    private static File getSendDir(Context context) {
        return new File(context.getFilesDir(), "reading_log");
    }

    private static String enc(String value) throws IOException {
        return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
