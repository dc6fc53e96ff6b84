/*
 * Handles an inline reply. It reads the typed text from the RemoteInput results and the sender
 * from an extra, and returns early if either is missing or the text is empty. Otherwise it sends
 * the text, marks every stored message matching the sender's number as read and seen, and looks up
 * a thread id to cancel the notification posted under it.
 */
package com.lorroria.android.ebp.notification;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.PhoneNumberUtils;

import com.lorroria.android.ebp.ComposeSmsSentAction;
import com.lorroria.android.ebp.helpers.MyConstant;

/**
 * The notification's reply action: sends the typed text to the sender, marks the sender's
 * messages read and seen and clears the notification.
 */
public class NotificationActionReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        String sender = intent.getStringExtra(MyConstant.KEY_EXTRA_SENDER_ON_REPLY);
        // With no RemoteInput bundle or no sender, nothing is sent or changed.
        if (results == null || sender == null) {
            return;
        }
        CharSequence reply = results.getCharSequence(MyConstant.KEY_TEXT_REPLY);
        if (reply == null || reply.length() == 0) {
            return;
        }
        // Sending comes before the provider updates, so the text goes out even if no stored row
        // matches later.
        new ComposeSmsSentAction().Sent(context, sender, reply.toString(), 1);

        // The reply action is only offered for dialable senders, so the sender matches like a number.
        String selection = "PHONE_NUMBERS_EQUAL(address, ?)";
        // Stripping separators means, for example, that 555-1234 is compared as 5551234.
        String[] selectionArgs = {PhoneNumberUtils.stripSeparators(sender)};
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        context.getContentResolver().update(Uri.parse("content://sms/"), values, selection, selectionArgs);

        // The intent carries no thread id, so the first row matching the sender supplies the id to
        // cancel.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/"), new String[]{"thread_id"}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // With no matching row, no notification is cancelled.
                NotificationManagerCompat.from(context).cancel(cursor.getInt(0));
            }
            cursor.close();
        }
    }
}
