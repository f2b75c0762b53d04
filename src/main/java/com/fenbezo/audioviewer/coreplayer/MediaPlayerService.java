/*
 * A bound service that owns one StatefulMediaPlayer, forwards play, pause, seek, speed and
 * duration requests to it, and keeps a foreground notification in step with the play state. A
 * client binds, takes the service from MediaPlayerBinder.getService, registers itself with
 * setClient and calls initializePlayer before anything else, because starting, pausing and
 * building the notification all read mMediaPlayer and streamUrl. The notification's buttons send
 * broadcasts to NotificationReceiver. That receiver reads the static isDecrypt flag set here. Of
 * the MediaPlayer listener callbacks, only onPrepared does more than log: it tells the client and
 * starts playback.
 */
package com.fenbezo.audioviewer.coreplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import net.calmera.bookendlib.Logput;
import com.fenbezo.audioviewer.PlayerControlActivity;
import com.fenbezo.audioviewer.R;

import java.io.IOException;

public class MediaPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener,
																	MediaPlayer.OnInfoListener,
																	MediaPlayer.OnPreparedListener,
																	MediaPlayer.OnErrorListener {

    /**
     * Each onBind returns this same binder, and its getService hands out this service instance.
     */
    private final Binder mBinder = new MediaPlayerBinder();
    private StatefulMediaPlayer mMediaPlayer;
    private IMediaPlayerServiceClient mClient;//bien goi toi Activity
    private String streamUrl;

    /**
     * Static, so it is shared by the whole process; NotificationReceiver checks it and ignores
     * play, previous and next while it is true.
     */
    public static boolean isDecrypt;

    public void decryptAudioNotify() {
        MediaPlayerService.isDecrypt = true;
    }

    public void endDecryptAudioNotify() {
        MediaPlayerService.isDecrypt = false;
    }

    public static RemoteViews notificationView;
    /**
     * Decides whether showNotifycation draws the pause or the play icon; start and pause set it
     * before rebuilding the notification so the icon matches the new state.
     */
    boolean isStartAudio = false;
    public StatefulMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Must be called before start, pause or showNotifycation. The player is obtained only when
     * none is held yet, so later calls keep the same player and only switch its station to the new
     * path.
     */
    public void initializePlayer(String streamUrl) {
        this.streamUrl = streamUrl;
        if(mMediaPlayer == null){
            mMediaPlayer = StatefulMediaPlayer.getInstance(this);
        }
        mMediaPlayer.setmStreamStation(streamUrl);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logput.v("----< MediaPlayerBinder.onBufferingUpdate() >----");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logput.v("----< MediaPlayerBinder.onBind() >----");
        return mBinder;
    }

    /**
     * Returning true reports the error as handled, so MediaPlayer will not go on to call an
     * OnCompletionListener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logput.v("----< MediaPlayerBinder.onError() >----");
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logput.v("----< MediaPlayerBinder.onStartCommand() >----");
        // START_STICKY asks the system to recreate the service if it is killed, redelivering a
        // null intent; this method never reads the intent.
        return START_STICKY;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logput.v("----< MediaPlayerBinder.onInfo() >----");
        // Returning false reports the info event as not handled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logput.v("----< MediaPlayerBinder.onPrepared() >----");
        // setClient must have been called before preparation finishes, since mClient is used here
        // without a check.
        mClient.onInitializePlayerSuccess();
        startMediaPlayer();
    }

    public void pauseMediaPlayer() {
        isStartAudio = false;
        showNotifycation();
        mMediaPlayer.pause();
    }
    public void setClient(IMediaPlayerServiceClient client) {
        mClient = client;
    }
    public void startMediaPlayer() {
        isStartAudio = true;
        showNotifycation();
        mMediaPlayer.start(streamUrl);
    }

    /**
     * Rebuilds the whole notification on each call and posts it through startForeground with id 1,
     * so every call replaces the earlier notification and keeps the service in the foreground.
     */
    public void showNotifycation(){

        // On Android 8 and later a notification channel with this id must exist for the
        // notification to appear.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "com.fenbezo.audioviewer.media_player")
                .setSmallIcon(R.drawable.icon_app)
                .setTicker("MediaPlayerService")
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent notificationIntent = new Intent(this, PlayerControlActivity.class);

        notificationIntent.putExtra("NOTIFICATION", true);
        // PLAYING is sent as true whatever isStartAudio holds.
        notificationIntent.putExtra("PLAYING", true);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


        final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;

        // Using RemoteViews to bind custom layout to Notification
        RemoteViews notificationView;
        // API 10 and older get the simpler layout and no button bindings, because the block
        // further down runs only above that level.
        if (SDK_VERSION <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            notificationView = new RemoteViews(getPackageName(), R.layout.notification_for_10);
        } else {
            notificationView = new RemoteViews(getPackageName(), R.layout.notification);
        }

        // Title is the text after the last '/', e.g. "/sdcard/music/song.mp3" gives "song.mp3";
        // with no slash lastIndexOf returns -1, so the whole string is used.
        String streamName = streamUrl.substring(streamUrl.lastIndexOf("/")+1, streamUrl.length());
        notificationView.setTextViewText(R.id.tvTitleNotification, streamName);
        if (SDK_VERSION > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {

            if(isStartAudio){
                notificationView.setImageViewResource(R.id.btnPlayNotification, R.drawable.pause_notify_selector);
            }else {
                notificationView.setImageViewResource(R.id.btnPlayNotification, R.drawable.play_notify_selector);
            }

            notificationView.setImageViewResource(R.id.btnPrevNotification, R.drawable.previous_audio_notify_selector);
            notificationView.setImageViewResource(R.id.btnNextNotification, R.drawable.next_audio_notify_selector);

            // All three buttons use request code 0, but each intent has its own action, and
            // Android compares actions when matching PendingIntents, so they stay distinct.
            Intent btnPlayIntent = new Intent(MediaPlayerService.this, NotificationReceiver.class);
            btnPlayIntent.setAction(NotificationReceiver.BUTTON_PLAY);

            PendingIntent btnPlayPendingIntent = PendingIntent.getBroadcast(MediaPlayerService.this, 0, btnPlayIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationView.setOnClickPendingIntent(R.id.btnPlayNotification, btnPlayPendingIntent);

            Intent btnPreviousIntent = new Intent(MediaPlayerService.this, NotificationReceiver.class);

            btnPreviousIntent.setAction(NotificationReceiver.BUTTON_PREV);

            PendingIntent btnPreviousPendingIntent = PendingIntent.getBroadcast(MediaPlayerService.this, 0, btnPreviousIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationView.setOnClickPendingIntent(R.id.btnPrevNotification, btnPreviousPendingIntent);

            Intent btnNextIntent = new Intent(MediaPlayerService.this, NotificationReceiver.class);

            btnNextIntent.setAction(NotificationReceiver.BUTTON_NEXT);

            PendingIntent btnNextPendingIntent = PendingIntent.getBroadcast(MediaPlayerService.this, 0, btnNextIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationView.setOnClickPendingIntent(R.id.btnNextNotification, btnNextPendingIntent);
        }

        notification.setCustomContentView(notificationView);
        notification.setContentIntent(intent);
        startForeground(1, notification.build());
    }

    /**
     * Does nothing if initializePlayer was never called.
     */
    public void stopMediaPlayer() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
    }

    /**
     * Gives bound clients direct access to the service object, and they call its public methods on
     * it.
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    public void seekTo(int progress) {
        mMediaPlayer.seek(progress);
    }

    public void changePlayBackRate(float ratio) {
        mMediaPlayer.changePlayBackRate(ratio);
    }

    /**
     * Any IOException from the player is passed on to the caller.
     */
    public int getDuration(String path) throws IOException {
        return  mMediaPlayer.getDuration(path);
    };
}
