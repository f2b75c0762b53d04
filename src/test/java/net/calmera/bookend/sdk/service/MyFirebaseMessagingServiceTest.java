/*
 * Sends one push message to MyFirebaseMessagingService as a MESSAGING_EVENT intent under
 * Robolectric. It then checks the notification the service posts: the push channel it belongs to,
 * its title text and the URL its tap opens. AppSetting is cleared and given the application
 * context first, since the service reads its settings from there.
 */
package net.calmera.bookend.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import net.calmera.bookend.sdk.api.data.AppSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notice in the push channel that opens the app's start URL. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushMessageIsPostedInThePushChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first drops any AppSetting state left by earlier tests in the same process.
        AppSetting.clear();
        AppSetting.getInstance().app_context = app;

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("from", "sender");
        push.putExtra("default", "");
        push.putExtra("message", "New books arrived");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("net.calmera.bookend.channel.push"));
        // The service must post the notice under ID 2, since the shadow looks it up by that ID.
        Notification notice = shadowOf(nm).getNotification(2);
        assertEquals("net.calmera.bookend.channel.push", notice.getChannelId());
        // "default" is empty, so "message" is the text
        assertEquals("New books arrived", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bestart://vendor.example/start", shadowOf(notice.contentIntent).getSavedIntent().getDataString());
    }
}
