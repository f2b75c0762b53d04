/*
 * Receives Firebase pushes and shows data pushes as system notifications that open the app through
 * a deep link. onCreate registers the notification channel on Android 8 and later.
 * onMessageReceived takes the text from the "default" key or, failing that, from "message", and
 * passes it to sendNotification. sendNotification builds a VIEW intent whose scheme comes from
 * AppSetting and posts the notification under a fixed id. The channel id string in onCreate and in
 * sendNotification must match, or notifications on Android 8 and later have no channel to post to.
 */
package net.calmera.bookend.sdk.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookendlib.Logput;

/**
 * アプリで受信したプッシュ通知の処理
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /* (非 Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
       Logput.v("----< MyFirebaseMessagingService:onCreate >----");
        super.onCreate();
        // Channels exist only from API 26, and calling createNotificationChannel again with an
        // existing id does not create a duplicate, so repeating this on every onCreate is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "net.calmera.bookend.channel.push", getString(R.string.be_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /* (非 Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
       Logput.v("----< MyFirebaseMessagingService:onDestroy >----");
        super.onDestroy();
    }

    /**
     * プッシュ通知を受け取ったときに呼ばれる。
     *
     * @param remoteMessage 受け取ったプッシュ通知のデータ。
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logput.d("Push message from: " + remoteMessage.getFrom());

        // データを含むプッシュ通知の場合
        if (remoteMessage.getData().size() > 0) {
            Logput.d("Push message data payload: " + remoteMessage.getData());
            String text = remoteMessage.getData().get("default"); // データペイロード内のキーと一致させればOK
            // If neither key is present, text stays null and the notification is posted with a
            // null title.
            if (text == null || text.isEmpty()) text = remoteMessage.getData().get("message");

            sendNotification(text);
        }

        // 通知を含むプッシュ通知の場合
        if (remoteMessage.getNotification() != null) {
            Logput.d("Push message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * 通知にメッセージをつける。通知をクリック時に、アプリ内を起動するようにしている。
     *
     * @param messageBody 通知につけるメッセージ。
     */
    private void sendNotification(String messageBody) {

    	AppSetting info = AppSetting.getInstance() ;
        // A null custom_name becomes "", so the scheme is plain "bestart"; with custom_name "abc"
        // the scheme becomes "bestartabc".
        String custom_name = info.custom_name == null ? "" : info.custom_name ;

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("bestart" + custom_name + "://vendor.example/start"));
        // FLAG_IMMUTABLE is required when targeting Android 12 and later, and FLAG_ONE_SHOT lets
        // the intent fire only once.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this
                        , 0
                        , myIntent
                        , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Logput.v("icon_id = " + info.icon_id);
        // An icon_id of 0 or less falls back to the system info icon. On Android 8 and later, the
        // channel is the one onCreate makes.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "net.calmera.bookend.channel.push")
                .setSmallIcon(info.icon_id > 0 ? info.icon_id : android.R.drawable.ic_dialog_info)
                .setContentTitle(messageBody)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority( NotificationCompat.PRIORITY_DEFAULT ) ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 2 makes each new push replace the notification shown for the previous one.
        notificationManager.notify(2, notificationBuilder.build());
    }

}
