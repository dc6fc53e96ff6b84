/*
 * Checks the notification an incoming text produces and what its tap, mark-read, reply and dismiss
 * intents do, using Robolectric's notification manager. Before each test the app is made the
 * default SMS app, its channel is created, a contact is stored and one message from that contact
 * is delivered through SmsReceiverTest.deliver. Each test then looks the notification up by the
 * thread id read back with value; id 0 is the notification the tests treat as the group one.
 * Intents taken from a notification are sent through fire, which also drains the main looper so
 * their effects are visible to the asserts.
 */
package com.lorroria.android.ebp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;

import com.lorroria.android.ebp.helpers.MyConstant;
import com.lorroria.android.ebp.notification.MyNotificationChannel;
import com.lorroria.android.ebp.notification.MySummeryNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends HostTest {
    private ShadowNotificationManager notifications;
    /**
     * Thread id of the delivered message, which doubles as the id of that thread's notification.
     */
    private int threadId;

    @Before
    public void receive() {
        makeDefaultSmsApp();
        // Created before the message arrives so the notification posted on delivery can be checked
        // against this channel's id.
        new MyNotificationChannel(app()).createChannel();
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        contact("Ann Lee", "5551234");
        SmsReceiverTest.deliver("5551234", "are you there");
        threadId = Integer.parseInt(value("thread_id", null));
    }

    /**
     * The fill-in intent is merged into the pending intent's own intent; null sends it unchanged.
     */
    private static void fire(PendingIntent pendingIntent, Intent fillIn) throws Exception {
        pendingIntent.send(app(), 0, fillIn);
        // Idling the main looper runs the work the sent intent queued, so the asserts see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSendersNameAndUnseenMessagesInTheAppChannel() {
        Notification n = notifications.getNotification(threadId);
        assertEquals(MyConstant.ANDROID_CHANNEL_ID, n.getChannelId());
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        // One unseen message is carried as one message, with no empty ones before it.
        assertEquals(1, n.extras.getParcelableArray(Notification.EXTRA_MESSAGES).length);
        // Index 0 is the only message, as the count above shows.
        NotificationCompat.MessagingStyle.Message last = style.getMessages().get(0);
        assertEquals("are you there", last.getText().toString());
        assertEquals("Ann Lee", last.getSender().toString());
        // Id 0 is a second notification besides the thread's; only a non-empty title is required
        // of it here.
        assertTrue(notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE).length() > 0);

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With every notification cleared, a message from a number with no contact is stored as
        // type 1 (inbox) and the summary is then shown directly.
        sms("5559876", "second line", 1, System.currentTimeMillis());
        new MySummeryNotification().showNotification(app(), "5559876");
        // The summary is posted under the thread id of that address, not under id 0.
        Notification summary = notifications.getNotification(Integer.parseInt(value("thread_id", "address='5559876'")));
        // No contact matches, so the title is the number itself in formatted form, with a dash
        // added.
        assertEquals("555-9876", summary.extras.getString(Notification.EXTRA_TITLE));
        // The summary carries bodies as inbox-style text lines; the first line is the stored body.
        assertEquals("second line", summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
    }

    @Test
    public void tappingOpensTheConversationAndTheGroupOpensTheList() {
        Intent open = shadowOf(notifications.getNotification(threadId).contentIntent).getSavedIntent();
        // The tap intent carries the thread id in an smsto: URI, which resolves to the compose
        // screen.
        assertEquals("smsto:" + threadId, open.getDataString());
        assertEquals(ComposeSmsActivity.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        Intent group = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
        // The group notification's intent names its target class explicitly.
        assertEquals(MySmsManager.class.getName(), group.getComponent().getClassName());
    }

    @Test
    public void markReadMarksTheThreadAndClearsItsNotification() throws Exception {
        // Action 0 is mark-read: afterwards no message may be unread or unseen, and the thread's
        // notification must be gone.
        fire(notifications.getNotification(threadId).actions[0].actionIntent, null);
        assertEquals(0, count("read=0 OR seen=0"));
        assertNull(notifications.getNotification(threadId));
    }

    @Test
    public void replySendsTheTextStoresItAndClearsTheNotification() throws Exception {
        // Action 1 is reply, fetched through NotificationCompat so its remote inputs come back as
        // support-library objects usable with RemoteInput below.
        NotificationCompat.Action reply = NotificationCompat.getAction(notifications.getNotification(threadId), 1);
        Intent fillIn = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(MyConstant.KEY_TEXT_REPLY, "yes I am");
        // Puts the typed text into the fill-in intent under the reply key, the way an inline reply
        // is carried.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);

        fire(reply.getActionIntent(), fillIn);

        // The reply goes out as a multipart send whose first part is the whole text.
        assertEquals("yes I am", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
        // The reply is also stored, as type 2, a sent message.
        assertEquals("2", value("type", "body='yes I am'"));
        // Replying marks the thread read as well as seen.
        assertEquals(0, count("read=0 OR seen=0"));
        assertNull(notifications.getNotification(threadId));
    }

    @Test
    public void dismissingMarksTheThreadSeenSoItIsNotNotifiedAgain() throws Exception {
        // The delete intent is the one sent when the notification is dismissed.
        fire(notifications.getNotification(threadId).deleteIntent, null);
        assertEquals(0, count("seen=0"));
        // read stays 0 for the one message: dismissing only marks it seen.
        assertEquals(1, count("read=0"));
    }
}
