/*
 * Tests MySmsManager's conversation list against seeded messages. It covers ordering and unread
 * styling, contact names and formatted numbers, and avatar reuse. It also covers marking messages
 * seen and clearing notifications, opening a thread, and deleting a thread after two
 * confirmations, even across recreation. The remaining tests cover black-listing a sender and
 * redirecting to GuardActivity when the role or permissions are missing. start makes the app the
 * default SMS app, builds the activity and waits until its list has an adapter; rows are then
 * rendered through the adapter's getView.
 */
package com.lorroria.android.ebp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroria.android.ebp.helpers.GuardActivity;
import com.lorroria.android.ebp.helpers.MyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MySmsManagerTest extends HostTest {
    private MySmsManager start() throws Exception {
        makeDefaultSmsApp();
        final MySmsManager activity = Robolectric.buildActivity(MySmsManager.class).setup().get();
        final ListView list = activity.findViewById(R.id.mySmsManagerListView);
        // Returns only once the list has an adapter, so callers can render rows straight away.
        waitUntil(() -> list.getAdapter() != null);
        return activity;
    }

    private static View row(MySmsManager activity, int position) {
        ListView list = activity.findViewById(R.id.mySmsManagerListView);
        // A null convertView inflates a fresh row; passing an old row instead exercises view
        // reuse.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsConversationsNewestFirstAndMarksAllSeen() throws Exception {
        contactWithPhoto("Ann Lee", "5551234");
        // Type 1 is Telephony's inbox type and 2 the sent type.
        sms("5551234", "hello there", 1, 2000);
        long old = sms("5559876", "old news", 1, 1000);
        // An empty address gives a conversation without a number, third by date (500), and it is
        // used below for the reuse check.
        sms("", "no sender", 1, 500);
        // Only the message dated 1000 is marked read and seen, so the 2000 one stays unread and is
        // shown bold while the 1000 one is normal.
        app().getContentResolver().update(SMS, readAndSeen(), "_id=" + old, null);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before start lets the test check that opening the list cancels it.
        nm.notify(3, new Notification.Builder(app(), MyConstant.ANDROID_CHANNEL_ID).setSmallIcon(R.drawable.notification_small_24).build());

        MySmsManager activity = start();

        View first = row(activity, 0);
        // The contact name replaces 5551234, while 5559876, which has no contact, shows formatted
        // as 555-9876.
        assertEquals("Ann Lee", text(first, R.id.smsContactNumber));
        assertEquals("hello there", text(first, R.id.smsMessage));
        assertEquals(Typeface.BOLD, ((TextView) first.findViewById(R.id.smsMessage)).getTypeface().getStyle());
        View second = row(activity, 1);
        assertEquals("555-9876", text(second, R.id.smsContactNumber));
        assertEquals(Typeface.NORMAL, ((TextView) second.findViewById(R.id.smsMessage)).getTypeface().getStyle());
        // A row that showed a photo, reused for a conversation without a number, shows the text avatar.
        assertEquals(View.VISIBLE, first.findViewById(R.id.contactAvatar).getVisibility());
        ListView list = activity.findViewById(R.id.mySmsManagerListView);
        // Row 0's view is passed as convertView for position 2, the conversation with the empty
        // address.
        View reused = list.getAdapter().getView(2, first, list);
        assertEquals(View.GONE, reused.findViewById(R.id.contactAvatar).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.textAvatar).getVisibility());

        // Waits until no row has seen=0 before checking that the notification was cancelled.
        waitUntil(() -> count("seen=0") == 0);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void tappingAConversationOpensItByThreadId() throws Exception {
        sms("5551234", "hello", 1, 1000);
        MySmsManager activity = start();
        ListView list = activity.findViewById(R.id.mySmsManagerListView);

        list.performItemClick(row(activity, 0), 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // With a null selection, value reads the thread_id of the newest inserted row; with one
        // message that is the clicked thread, giving smsto:<thread id>.
        assertEquals("smsto:" + value("thread_id", null), intent.getDataString());
        assertEquals(ComposeSmsActivity.class.getName(),
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void longPressDeletesTheWholeThreadAfterTwoConfirmations() throws Exception {
        sms("5551234", "one", 1, 1000);
        // One inbox and one sent message from the same address form the thread dated 2000, so it
        // sits at position 0.
        sms("5551234", "two", 2, 2000);
        sms("5550000", "other", 1, 500);
        final MySmsManager activity = start();
        ListView list = activity.findViewById(R.id.mySmsManagerListView);

        // The view is null and the id 0, so only position 0 identifies the pressed thread.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Both dialogs have to be confirmed before the thread is deleted.
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);

        waitUntil(() -> count("address=?", "5551234") == 0);
        // Only the 5550000 message remains.
        assertEquals(1, count(null));
        // The list reloads down to one conversation.
        waitUntil(() -> ((ListView) activity.findViewById(R.id.mySmsManagerListView)).getAdapter().getCount() == 1);
    }

    @Test
    public void theDeleteDialogsOutliveRecreationAndDeleteThePressedThread() throws Exception {
        sms("5551234", "one", 1, 2000);
        sms("5550000", "other", 1, 1000);
        makeDefaultSmsApp();
        ActivityController<MySmsManager> controller = Robolectric.buildActivity(MySmsManager.class).setup();
        ListView list = controller.get().findViewById(R.id.mySmsManagerListView);
        waitUntil(() -> list.getAdapter() != null);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Recreating while the first dialog is open checks that the dialog is shown again on the
        // new instance.
        controller.recreate();
        answer(AlertDialog.BUTTON_POSITIVE);
        controller.recreate();
        // A new message moves the other conversation to the top while the last dialog is open.
        sms("5550000", "newer", 1, 3000);
        // mCursor is a static field of MySmsManager; the wait ends once its first row holds
        // "newer" in column 3, meaning position 0 now names 5550000. The final confirm must still
        // delete 5551234, the thread pressed at the start.
        waitUntil(() -> MySmsManager.mCursor.moveToFirst() && "newer".equals(MySmsManager.mCursor.getString(3)));
        answer(AlertDialog.BUTTON_POSITIVE);

        waitUntil(() -> count("address=?", "5551234") == 0);
        // Both 5550000 messages survive.
        assertEquals(2, count("address=?", "5550000"));
    }

    @Test
    public void longPressBlackListsTheSenderWithItsContactName() throws Exception {
        contact("Ann Lee", "5551234");
        sms("5551234", "spam", 1, 1000);
        MySmsManager activity = start();
        ListView list = activity.findViewById(R.id.mySmsManagerListView);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The negative button black-lists the sender, and the stored name comes from the contact.
        answer(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(java.util.Collections.singletonList("5551234/Ann Lee"), blackList());
    }

    @Test
    public void withoutTheDefaultRoleOrThePermissionsGuardActivityOpens() {
        // Without the role or the permissions, the activity redirects to the guard and finishes.
        MySmsManager activity = Robolectric.buildActivity(MySmsManager.class).setup().get();
        assertEquals(GuardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With the role but still without the permissions, the guard is started again.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        activity = Robolectric.buildActivity(MySmsManager.class).setup().get();
        assertEquals(GuardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Marks a seeded message as both read and seen, so it no longer counts as unread.
     */
    static android.content.ContentValues readAndSeen() {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        return values;
    }
}
