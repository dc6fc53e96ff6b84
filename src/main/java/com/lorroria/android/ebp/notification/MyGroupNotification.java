/*
 * Posts a per-conversation SMS notification together with a group summary. showNotification
 * resolves a display name for the sender and reads up to six of the sender's unseen received or
 * sent messages from the SMS provider. It lays them out oldest first in a MessagingStyle. The
 * conversation notification is posted under its thread id and carries tap, dismiss and mark-read
 * intents built by the helpers below; phone-number senders also get an inline reply. The summary
 * is posted under id 0 in the same group. Exceptions are swallowed, so a failure simply ends the
 * call.
 */
package com.lorroria.android.ebp.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.PhoneNumberUtils;

import com.lorroria.android.ebp.MySmsManager;
import com.lorroria.android.ebp.R;
import com.lorroria.android.ebp.helpers.ImageUtil;
import com.lorroria.android.ebp.helpers.MyConstant;

import java.util.Date;
import java.util.Locale;

public class MyGroupNotification {
    @SuppressLint("InlinedApi")
    public void showNotification(Context ctx, String sender) {
        String contactName;
        String[][] message;
        Uri uri = Uri.parse("content://sms/");
        String[] projection = {"thread_id", "body", "type"};
        String selection;
        String[] selectionArgs;
        String sortOrder;
        Cursor cursor = null;

        // A null or empty sender posts nothing.
        if(sender!= null && !sender.isEmpty()){
            try {
                // Delays the provider queries by 100 ms. An interruption here, or any later
                // exception, ends the method through the empty catch.
                Thread.sleep(100);
                contactName = getDisplayName(ctx, sender);
                // The name falls back from the contact's display name, to the number formatted for
                // the device's country (dialable senders only), and finally to the raw sender, so
                // "BANK" shows as "BANK".
                if (contactName == null || contactName.isEmpty()) {
                    try {
                        if (numberIsDialable(sender)) {
                            contactName = PhoneNumberUtils.formatNumber(sender, Locale.getDefault().getCountry());
                            if (contactName == null || contactName.isEmpty())
                                contactName = sender;
                        } else {
                            contactName = sender;
                        }
                    } catch (Exception e) {
                        contactName = sender;
                    }
                }

                // Phone-number senders are matched with PHONE_NUMBERS_EQUAL against the number
                // with its separators stripped, so stored addresses that differ only in formatting
                // still match. Other senders need an exact address match. Both queries keep only
                // unseen rows of type 1 (inbox) or 2 (sent).
                if (numberIsDialable(sender)) {
                    selection = "PHONE_NUMBERS_EQUAL(address, ?) AND seen=0 AND type IN (1, 2)";
                    selectionArgs = new String[]{PhoneNumberUtils.stripSeparators(sender)};
                    // The limit is appended to the ORDER BY text, so at most six rows come back,
                    // newest first.
                    sortOrder = "date desc limit 6";
                    cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                } else {
                    selection = "address=? AND seen=0 AND type IN (1, 2)";
                    selectionArgs = new String[]{sender};
                    sortOrder = "date desc limit 6";
                    cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                }

                // Every message is stamped with the current time, because the query does not read
                // a date column.
                final String timeFor = String.valueOf(new Date().getTime());

                // Each row holds body, timestamp and sender name. The six rows match the query
                // limit, and a row whose body stays null is an empty slot.
                message = new String[][]{
                        {null, timeFor, null},
                        {null, timeFor, null},
                        {null, timeFor, null},
                        {null, timeFor, null},
                        {null, timeFor, null},
                        {null, timeFor, null}};

                int thread_id = 0;
                int index = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // thread_id ends up holding the last row read, which is the oldest of the
                        // six. It becomes the notification id and the request code for the
                        // thread's broadcast intents.
                        thread_id = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                        message[index][0] = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                        // Only inbox messages get the contact name as sender. Sent messages keep
                        // null, which MessagingStyle shows as the user, labelled with
                        // R.string.you.
                        if (cursor.getInt(cursor.getColumnIndexOrThrow("type")) == Telephony.Sms.MESSAGE_TYPE_INBOX)
                            message[index][2] = contactName;
                        index++;
                    }
                }

                // With no unseen message there is no conversation to show, and no thread id.
                if (index == 0)
                    return;

                // Oldest first; the slots no unseen message filled are left out.
                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(ctx.getResources().getString(R.string.you));
                // Rows were filled newest first, so walking from index 5 down to 0 adds them
                // oldest first.
                for (int i = 5; i >= 0; i--) {
                    if (message[i][0] != null)
                        style.addMessage(message[i][0], Long.parseLong(message[i][1]), message[i][2]);
                }

                NotificationCompat.Builder builder;
                // Senders that are not dialable numbers, such as alphanumeric ids, get no reply
                // action. Otherwise the two builders are identical.
                if (numberIsDialable(sender)) {
                    builder = new NotificationCompat.Builder(ctx, MyConstant.ANDROID_CHANNEL_ID)
                            .setSmallIcon(R.drawable.notification_small_24)
                            .setLargeIcon(new ImageUtil().getAvatarLarge(ctx, sender))
                            .setColor(ctx.getResources().getColor(R.color.my_notification_accent))
                            .setStyle(style)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setGroup(MyConstant.GROUP_KEY_SMS)
                            .setContentIntent(notificationItemOnClick(ctx, thread_id))
                            .setDeleteIntent(notificationOnDismissed(ctx, thread_id))
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .addAction(notificationOnActionMarkRead(ctx, thread_id))
                            .addAction(notificationOnActionReply(ctx, thread_id, sender));
                } else {
                    builder = new NotificationCompat.Builder(ctx, MyConstant.ANDROID_CHANNEL_ID)
                            .setSmallIcon(R.drawable.notification_small_24)
                            .setLargeIcon(new ImageUtil().getAvatarLarge(ctx, sender))
                            .setColor(ctx.getResources().getColor(R.color.my_notification_accent))
                            .setStyle(style)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setGroup(MyConstant.GROUP_KEY_SMS)
                            .setContentIntent(notificationItemOnClick(ctx, thread_id))
                            .setDeleteIntent(notificationOnDismissed(ctx, thread_id))
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .addAction(notificationOnActionMarkRead(ctx, thread_id));
                }

                // The summary ties the conversation notifications together under GROUP_KEY_SMS.
                // GROUP_ALERT_CHILDREN keeps the summary silent, so only the child notification
                // alerts.
                NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(ctx, MyConstant.ANDROID_CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_group_small_24)
                        .setColor(ctx.getResources().getColor(R.color.my_notification_accent))
                        .setStyle(new NotificationCompat.InboxStyle().setSummaryText(ctx.getResources().getString(R.string.sms_manager_home_title)))
                        .setContentTitle(ctx.getResources().getString(R.string.sms_manager_home_title))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setGroup(MyConstant.GROUP_KEY_SMS)
                        .setGroupSummary(true)
                        .setContentIntent(notificationGroupOnClick(ctx))
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
                // Posting under thread_id replaces the earlier notification for the same
                // conversation instead of adding another. The summary's fixed id 0 does the same
                // for the group.
                notificationManager.notify(thread_id, builder.build());
                notificationManager.notify(0, groupBuilder.build());
            } catch (Exception ignored) {
            } finally {
                // Closes the SMS cursor on success, on the early return and on exception alike.
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Runs the same contacts lookup as the photo query in ImageUtil, but reads DISPLAY_NAME. It
     * returns null for no cursor, no match or any exception.
     */
    String getDisplayName(Context ctx, String sender) {
        Cursor cur = null;
        String contactName = null;
        try {
            cur = ctx.getContentResolver().query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(sender)
                    ),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null
            );
            if (cur == null || !cur.moveToFirst()) {
                return contactName;
            }
            contactName = cur.getString(cur.getColumnIndexOrThrow(
                    ContactsContract.PhoneLookup.DISPLAY_NAME));
        } catch (Exception ignored) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return contactName;
    }

    /**
     * Removes parentheses, slash, capital N, comma, dot, star, semicolon, hash, hyphen and space.
     * Every other character is left for numberIsDialable to check.
     */
    private String normalizePhoneNumberSpaceOut(String number) {
        return number.replace("(", "")
                .replace("/", "")
                .replace(")", "")
                .replace("N", "")
                .replace(",", "")
                .replace(".", "")
                .replace("*", "")
                .replace(";", "")
                .replace("#", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Returns true when every character left after stripping passes PhoneNumberUtils.isDialable.
     * For example, "+1 (555) 010-4444" becomes "+15550104444" and passes, while "BANK" fails at
     * "B". A sender made only of stripped characters leaves an empty string and counts as
     * dialable.
     */
    boolean numberIsDialable(String sender) {
        String number = normalizePhoneNumberSpaceOut(sender);
        boolean dialable = true;
        for (int length = number.length(), i = 0; i < length; i++) {
            if (!PhoneNumberUtils.isDialable(number.charAt(i))) {
                dialable = false;
                break;
            }
        }
        return dialable;
    }

    /**
     * Starts the compose screen in a fresh task. All tap intents share request code 0, but the
     * "smsto:" data carrying the thread id keeps them distinct, because PendingIntent matching
     * compares intent data.
     */
    PendingIntent notificationItemOnClick(Context ctx, int thread_id) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.setAction(MyConstant.KEY_ACTION_COMPOSE_SMS_ACTIVITY);
        intent.setData(Uri.parse("smsto:" + thread_id));
        return PendingIntent.getActivity(ctx, 0, intent, 0);
    }

    /**
     * Opens MySmsManager, reusing the top instance if it is already on top. FLAG_ONE_SHOT lets
     * this PendingIntent fire only once.
     */
    private PendingIntent notificationGroupOnClick(Context ctx) {
        Intent intent = new Intent(ctx, MySmsManager.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Using thread_id as the request code gives each thread its own broadcast PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extra when one already exists for that code.
     */
    PendingIntent notificationOnDismissed(Context ctx, int thread_id) {
        Intent intent = new Intent(ctx, NotificationDismissedReceiver.class);

        intent.putExtra(MyConstant.KEY_EXTRA_THREAD_ID_ON_DISMISSED, thread_id);
        return PendingIntent.getBroadcast(ctx, thread_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Follows the same pattern as the dismiss intent, but targets the mark-read receiver under its
     * own extra key.
     */
    private PendingIntent notificationMarkRead(Context ctx, int thread_id) {
        Intent intent = new Intent(ctx, NotificationActionMarkReadReceiver.class);

        intent.putExtra(MyConstant.KEY_EXTRA_THREAD_ID_ON_MARK_READ, thread_id);
        return PendingIntent.getBroadcast(ctx, thread_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    NotificationCompat.Action notificationOnActionMarkRead(Context ctx, int thread_id) {
        return new NotificationCompat.Action.Builder(
                R.drawable.round_markunread_mailbox_black_24,
                ctx.getResources().getString(R.string.mark_as_read),
                notificationMarkRead(ctx, thread_id))
                .build();
    }

    /**
     * The receiver gets the sender address as an extra. The typed text arrives separately through
     * the RemoteInput result.
     */
    private PendingIntent notificationReply(Context ctx, int thread_id, String sender) {
        Intent intent = new Intent(ctx, NotificationActionReplyReceiver.class);

        intent.putExtra(MyConstant.KEY_EXTRA_SENDER_ON_REPLY, sender);
        return PendingIntent.getBroadcast(ctx, thread_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The RemoteInput lets the user type a reply inside the notification, and the receiver reads
     * that text under KEY_TEXT_REPLY.
     */
    NotificationCompat.Action notificationOnActionReply(Context ctx, int thread_id, String sender) {
        RemoteInput remoteInput = new RemoteInput.Builder(MyConstant.KEY_TEXT_REPLY)
                .setLabel(ctx.getResources().getString(R.string.reply))
                .build();
        return new NotificationCompat.Action.Builder(R.drawable.round_reply_black_24,
                ctx.getResources().getString(R.string.reply),
                notificationReply(ctx, thread_id, sender))
                .addRemoteInput(remoteInput)
                .build();
    }
}
