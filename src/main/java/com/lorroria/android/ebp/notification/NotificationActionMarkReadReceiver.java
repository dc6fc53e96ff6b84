/*
 * Takes the thread id carried in the mark-read intent, sets read=1 and seen=1 on every SMS in that
 * thread, and cancels the notification whose id is that same thread id.
 */
package com.lorroria.android.ebp.notification;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;

import com.lorroria.android.ebp.helpers.MyConstant;

/**
 * The notification's mark-read action: the thread's messages become read and seen, and its
 * notification goes away.
 */
public class NotificationActionMarkReadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, and thread 0 and notification 0 are then the ones acted on.
        int threadId = intent.getIntExtra(MyConstant.KEY_EXTRA_THREAD_ID_ON_MARK_READ, 0);
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        context.getContentResolver().update(Uri.parse("content://sms/"), values, "thread_id=?", new String[]{String.valueOf(threadId)});
        // This works because MySummeryNotification posts each notification under its thread id.
        NotificationManagerCompat.from(context).cancel(threadId);
    }
}
