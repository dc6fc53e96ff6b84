/*
 * Chooses by platform version: API 24 and later get the grouped MessagingStyle notification, and
 * older versions use MySummeryNotification.
 */
package com.lorroria.android.ebp.notification;

import android.content.Context;
import android.os.Build;

public class MyNotificationController {
    public void showNotification(Context ctx, String sender) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new MyGroupNotification().showNotification(ctx, sender);
        } else {
            new MySummeryNotification().showNotification(ctx, sender);
        }
    }
}
