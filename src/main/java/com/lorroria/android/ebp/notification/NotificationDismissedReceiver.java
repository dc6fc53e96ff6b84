/*
 * Sets seen=1 on every SMS in the thread carried by the delete intent and leaves read untouched,
 * so the messages still count as unread.
 */
package com.lorroria.android.ebp.notification;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorroria.android.ebp.helpers.MyConstant;

/**
 * A swiped-away notification marks its thread's messages seen, so they are not notified again.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0. MySummeryNotification asks only for seen=0 rows, so rows marked
        // here stop appearing in later notifications.
        int threadId = intent.getIntExtra(MyConstant.KEY_EXTRA_THREAD_ID_ON_DISMISSED, 0);
        ContentValues values = new ContentValues();
        values.put("seen", 1);
        context.getContentResolver().update(Uri.parse("content://sms/"), values, "thread_id=?", new String[]{String.valueOf(threadId)});
    }
}
