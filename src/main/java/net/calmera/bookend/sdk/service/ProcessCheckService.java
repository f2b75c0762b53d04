package net.calmera.bookend.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.util.DecryptFileUtil;
import net.calmera.bookendlib.Logput;

/**
 * Capture block while a protected content is viewed (BookendUtil.isCaptureBlockRequired):
 * every second it deletes the screen captures saved since viewing began and marks
 * AppSetting.delete_screen_shot, which StopViewContent reports to the user. When viewing has
 * ended it deletes the decrypted file it was given (if any) and stops.
 */
public class ProcessCheckService extends Service {

    private static final String EXTRA_FILE_NAME = "file_name";
    private static final long INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private String fileName;

    /**
     * @param file_name name of the decrypted file being viewed, or null
     */
    public static void startService(Context context, String file_name) {
        Intent intent = new Intent(context, ProcessCheckService.class);
        intent.putExtra(EXTRA_FILE_NAME, file_name);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logput.v("----< ProcessCheckService:onStartCommand >----");
        // file times may have whole seconds only
        startTime = System.currentTimeMillis() / 1000 * 1000;
        fileName = (intent != null) ? intent.getStringExtra(EXTRA_FILE_NAME) : null;
        handler.removeCallbacks(check);
        handler.postDelayed(check, INTERVAL_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            AppSetting app = AppSetting.getInstance();
            deleteScreenCaptures(app);
            if (!app.view_content_info.viewing) {
                if (fileName != null) {
                    DecryptFileUtil.getFileForAdobeReader(ProcessCheckService.this, fileName).delete();
                    deleteFile(fileName);
                }
                stopSelf();
                return;
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    private void deleteScreenCaptures(AppSetting app) {
        String[] dirs = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM};
        for (String dir : dirs) {
            File[] files = new File(Environment.getExternalStoragePublicDirectory(dir), "Screenshots").listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && file.lastModified() >= startTime && file.delete()) {
                    Logput.i("screen capture deleted: " + file);
                    app.delete_screen_shot = true;
                }
            }
        }
    }
}
