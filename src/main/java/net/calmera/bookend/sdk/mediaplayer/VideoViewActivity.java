package net.calmera.bookend.sdk.mediaplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.file.VideoAudioFile;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.util.CryptUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookendlib.Logput;

/**
 * Plays a video content (types 30 and 31). The "moviePath" extra is the content file (a BEMP4/KRMP4
 * header, see VideoAudioFile), optionally followed by the query parameters that
 * BookendStartViewContentImpl.openMP4File adds: "key" (32 hex chars of the license key, for
 * AES-128-CTR data) and "url" (where the media data of a progressive distribution is).
 * The media data is decrypted into a private cache file, which is played and deleted afterwards.
 */
public class VideoViewActivity extends Activity {

    private VideoView videoView;
    private File playFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        setContentView(videoView);

        final String moviePath = getIntent().getStringExtra("moviePath");
        Logput.v("moviePath = " + moviePath);
        playFile = new File(getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
        // a leftover copy is removed by DecryptFileUtil.deleteRemainingDecryptedFiles
        Preferences.getInstance(getApplicationContext()).setDecryptedFileName(playFile.getAbsolutePath());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    prepare(moviePath, playFile);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;
                            videoView.setVideoPath(playFile.getAbsolutePath());
                            videoView.start();
                        }
                    });
                } catch (Exception e) {
                    Logput.e("video error", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoViewActivity.this, R.string.be_unsupported_file_type, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        playFile.delete();
        super.onDestroy();
    }

    /**
     * Writes the plain media data of the content named by moviePath to out_file.
     */
    static void prepare(String moviePath, File out_file) throws Exception {
        Uri uri = Uri.parse(moviePath);
        String path = (uri.getPath() != null) ? uri.getPath() : moviePath;
        String key = uri.isHierarchical() ? uri.getQueryParameter("key") : null;
        String url = uri.isHierarchical() ? uri.getQueryParameter("url") : null;

        VideoAudioFile header = new VideoAudioFile(new File(path));
        InputStream in;
        HttpURLConnection con = null;
        if (header.getDistribution_type() == VideoAudioFile.DistributionType.PROGRESSIVE) {
            // the media data is not in the file: it is fetched from the url
            con = (HttpURLConnection) new URL(url).openConnection();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("media data: HTTP " + con.getResponseCode());
            }
            in = con.getInputStream();
        } else {
            in = new FileInputStream(path);
            long skip = header.getOffset();
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) throw new IOException("media data not found");
                skip -= n;
            }
        }

        try {
            if (header.getEncrypt_type() == VideoAudioFile.EncryptType.AES_128_CTR) {
                if (key == null) throw new IOException("no key");
                // CryptUtil reads its source while available() > 0, so the data goes to a file first
                File enc_file = new File(out_file.getPath() + ".enc");
                try {
                    copy(in, enc_file, header.getData_size(), false);
                    InputStream enc_in = new FileInputStream(enc_file);
                    OutputStream out = new FileOutputStream(out_file);
                    try {
                        CryptUtil.decryptStreamByAES_CTR(Util.base16dec(key, 16), header.getIv(), enc_in, out, CryptUtil.DEFAULT_BUFF_SIZE, 0);
                    } finally {
                        out.close();
                        enc_in.close();
                    }
                } finally {
                    enc_file.delete();
                }
            } else {
                copy(in, out_file, header.getData_size(), header.getEncrypt_type() == VideoAudioFile.EncryptType.BIT_INVERT);
            }
        } finally {
            in.close();
            if (con != null) con.disconnect();
        }
    }

    /**
     * Copies size bytes (fewer at the end of the stream), inverting every bit when invert is set.
     */
    private static void copy(InputStream in, File file, long size, boolean invert) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[64 * 1024];
            long remain = size;
            int len;
            while (remain > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, remain))) != -1) {
                if (invert) {
                    for (int i = 0; i < len; i++) buf[i] = (byte) ~buf[i];
                }
                out.write(buf, 0, len);
                remain -= len;
            }
        } finally {
            out.close();
        }
    }
}
