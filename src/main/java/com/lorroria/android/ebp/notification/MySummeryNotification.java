/*
 * Posts one inbox-style notification for a sender's conversation. The title is the contact name if
 * there is one, otherwise the number formatted for the locale's country, otherwise the raw sender.
 * A query fetches at most six unseen inbox or sent rows, newest first, and each body becomes an
 * inbox line. The thread id read from the rows serves both as the notification id and as the id
 * given to the inherited click, dismiss, mark-read and reply intents, so a later call for the same
 * thread replaces the notification.
 */
package com.lorroria.android.ebp.notification;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneNumberUtils;

import com.lorroria.android.ebp.R;
import com.lorroria.android.ebp.helpers.ImageUtil;
import com.lorroria.android.ebp.helpers.MyConstant;

import java.util.Locale;

/**
 * The notification for releases before N, which have no grouped messaging style: one notification
 * a thread, its unseen messages as inbox lines, with the same intents as MyGroupNotification.
 */
public class MySummeryNotification extends MyGroupNotification {
    @Override
    public void showNotification(Context ctx, String sender) {
        // With no sender there is nothing to match, so nothing is posted.
        if (sender == null || sender.isEmpty()) {
            return;
        }
        Cursor cursor = null;
        try {
            // This one result decides three things: the matching mode, whether the title gets
            // formatted, and whether a reply action is added.
            boolean dialable = numberIsDialable(sender);
            String contactName = getDisplayName(ctx, sender);
            if (contactName == null || contactName.isEmpty()) {
                // formatNumber returns null when it cannot format the number for the region, and
                // the raw sender is used in that case.
                String formatted = dialable ? PhoneNumberUtils.formatNumber(sender, Locale.getDefault().getCountry()) : null;
                contactName = (formatted == null || formatted.isEmpty()) ? sender : formatted;
            }

            // PHONE_NUMBERS_EQUAL matches numbers written in different forms, while a sender that
            // is not dialable needs an exact address match.
            String selection = dialable ? "PHONE_NUMBERS_EQUAL(address, ?)" : "address=?";
            String selectionArg = dialable ? PhoneNumberUtils.stripSeparators(sender) : sender;
            // Types 1 and 2 are the Telephony inbox and sent types. Putting limit 6 in the sort
            // order caps the result at the six newest rows.
            cursor = ctx.getContentResolver().query(Uri.parse("content://sms/"), new String[]{"thread_id", "body"},
                    selection + " AND seen=0 AND type IN (1, 2)", new String[]{selectionArg}, "date desc limit 6");

            // When no row matches, the notification is still built, with id 0, text null and count
            // 0.
            int thread_id = 0;
            String latest = null;
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(contactName);
            int count = 0;
            // Rows come newest first, so the first body becomes the collapsed text. thread_id is
            // overwritten on every row and ends as the last row's value.
            while (cursor != null && cursor.moveToNext()) {
                thread_id = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                if (latest == null) {
                    latest = body;
                }
                style.addLine(body);
                count++;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, MyConstant.ANDROID_CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_small_24)
                    .setLargeIcon(new ImageUtil().getAvatarLarge(ctx, sender))
                    .setColor(ctx.getResources().getColor(R.color.my_notification_accent))
                    .setContentTitle(contactName)
                    .setContentText(latest)
                    .setNumber(count)
                    .setStyle(style)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(notificationItemOnClick(ctx, thread_id))
                    .setDeleteIntent(notificationOnDismissed(ctx, thread_id))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .addAction(notificationOnActionMarkRead(ctx, thread_id));
            // Only a dialable sender can be replied to by SMS, so other senders get the mark-read
            // action alone.
            if (dialable) {
                builder.addAction(notificationOnActionReply(ctx, thread_id, sender));
            }
            // The id is the thread id, which lets the mark-read receiver cancel this notification
            // by the thread id it receives.
            NotificationManagerCompat.from(ctx).notify(thread_id, builder.build());
        } catch (Exception ignored) {
        } finally {
            // The cursor is closed on the normal path and on the exception path alike.
            if (cursor != null)
                cursor.close();
        }
    }
}
