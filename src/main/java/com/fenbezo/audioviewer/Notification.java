/*
 * Registers the low-importance channel under CHANNEL_ID that the player notification is posted to.
 */
package com.fenbezo.audioviewer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification channel MediaPlayerService posts its player notification to.
 */
public class Notification {
    public static final String CHANNEL_ID = "com.fenbezo.audioviewer.media_player";

    public static void createNotificationChannel(Context context) {
        // Channels exist only from Android 8.0 (API 26); on earlier versions notifications need no
        // channel, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media player", NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
