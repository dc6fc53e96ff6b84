/*
 * Registers the single high-importance channel that MyGroupNotification posts to, with lights,
 * vibration and a green light color. On API 26 and later this must run before any notification
 * under ANDROID_CHANNEL_ID can appear.
 */
package com.lorroria.android.ebp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.lorroria.android.ebp.helpers.MyConstant;

public class MyNotificationChannel {
    private Context ctx;

    public MyNotificationChannel(Context ctx) {
        this.ctx = ctx;
    }

    public void createChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MyConstant.ANDROID_CHANNEL_ID,
                    MyConstant.ANDROID_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.GREEN);
            // Shows these notifications on the lock screen with their content hidden.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // If getSystemService returns null, no channel is created.
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }
}
