/*
 * Robolectric tests for the conversation screen. Before each test, the app becomes the default SMS
 * app and a contact with three messages is seeded. Each test opens the screen with an smsto:
 * intent by number or by thread id, then waits until the list reports the expected row count,
 * since the screen fills it asynchronously. The checks go through the SMS provider, the SmsManager
 * and activity shadows, and the dialog helper. The shared controller lets a test close, reopen or
 * recreate the screen it last opened.
 */
package com.lorroria.android.ebp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroria.android.ebp.helpers.MyConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComposeSmsActivityTest extends HostTest {
    /**
     * Every call to open replaces this, so recreate and the lifecycle calls act on the most
     * recently opened screen.
     */
    private ActivityController<ComposeSmsActivity> controller;

    @Before
    public void seed() {
        // This runs before every test, so each test starts with the same contact and three
        // messages.
        makeDefaultSmsApp();
        contact("Ann Lee", "5551234");
        // The last values 1000, 2000 and 3000 give the order first, second, third that the tests
        // assert. The type 2 on "second" is what makes its row lack composeTextAvatar in the first
        // test.
        sms("5551234", "first", 1, 1000);
        sms("5551234", "second", 2, 2000);
        sms("5551234", "third", 1, 3000);
    }

    /**
     * This waits for exactly the given row count, so callers must pass what the screen will show,
     * for example 4 once a draft or an extra message exists.
     */
    private ComposeSmsActivity open(Intent intent, int rows) throws Exception {
        controller = Robolectric.buildActivity(ComposeSmsActivity.class, intent).setup();
        final ListView list = controller.get().findViewById(R.id.composeActivityListView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return controller.get();
    }

    /** Recreates the screen as a rotation does, with any dialog it shows, and waits for its list. */
    private void recreate(int rows) throws Exception {
        // The screen marks its messages read in the background and reloads; waiting for that
        // reload keeps the recreation from racing it.
        waitUntil(() -> {
            // This reads the screen's static cursor directly. The lambda returns false at the
            // first row with read=0 and true only when every row has been marked read.
            Cursor shown = ComposeSmsActivity.mCursor;
            for (shown.moveToFirst(); !shown.isAfterLast(); shown.moveToNext()) {
                if (shown.getInt(shown.getColumnIndexOrThrow("read")) == 0) {
                    return false;
                }
            }
            return true;
        });
        // The recreated activity has a new list, so its row count is waited for again before the
        // test answers any dialog.
        final ListView list = controller.recreate().get().findViewById(R.id.composeActivityListView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    private ComposeSmsActivity openByNumber(int rows) throws Exception {
        return open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")), rows);
    }

    /**
     * A null convertView makes the adapter inflate a fresh row on each call.
     */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.composeActivityListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * setText still notifies the field's text watchers, so the screen's counters react as they
     * would to typing.
     */
    private static void type(Activity activity, String text) {
        ((TextView) activity.findViewById(R.id.composeText)).setText(text);
    }

    /** Long-presses a message and picks an item of the action mode that opens. */
    private static void longPressAndPick(Activity activity, int position, int item) {
        ListView list = activity.findViewById(R.id.composeActivityListView);
        // The listener is called directly with a null view and the position used as the id as
        // well.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The action mode is read from the decor view's private mPrimaryActionMode field, which
        // has no public getter.
        ActionMode mode = ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mPrimaryActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void showsTheConversationByNumberInDateOrderAndMarksItRead() throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // value with a null selection yields the seeded thread's id. A notification posted under
        // that id lets the test watch the screen cancel it.
        int threadId = Integer.parseInt(value("thread_id", null));
        nm.notify(threadId, new Notification.Builder(app(), MyConstant.ANDROID_CHANNEL_ID).setSmallIcon(R.drawable.notification_small_24).build());

        ComposeSmsActivity activity = openByNumber(3);

        // The title shows the contact's name rather than the number.
        assertEquals("Ann Lee", ((Toolbar) activity.findViewById(R.id.toolbarSms)).getTitle());
        assertEquals("first", text(row(activity, 0), R.id.composeBubbleMessage));
        assertNotNull(row(activity, 0).findViewById(R.id.composeTextAvatar));
        assertEquals("second", text(row(activity, 1), R.id.composeBubbleMessage));
        assertNull(row(activity, 1).findViewById(R.id.composeTextAvatar));
        // Marking read runs in the background, so the test polls until no row is unread or unseen.
        waitUntil(() -> count("read=0 OR seen=0") == 0);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void showsTheConversationByThreadIdWithAFormattedNumberTitle() throws Exception {
        // The test adds a second number with no contact, which gets its own thread and a single
        // row.
        sms("5559876", "hi", 1, 500);
        // Here the smsto: path holds a thread id rather than a number, and the resolve check shows
        // the manifest routes this custom action to the screen.
        Intent intent = new Intent(MyConstant.KEY_ACTION_COMPOSE_SMS_ACTIVITY, Uri.parse("smsto:" + value("thread_id", "address=?", "5559876")));
        assertEquals(ComposeSmsActivity.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ComposeSmsActivity activity = open(intent, 1);

        // Without a contact, the title is the number formatted for the locale: 5559876 becomes
        // 555-9876.
        assertEquals("555-9876", ((Toolbar) activity.findViewById(R.id.toolbarSms)).getTitle());
        waitUntil(() -> count("read=0 AND address=?", "5559876") == 0);
    }

    @Test
    public void sendingHandsTheTextToSmsManagerAndStoresItButNotAnEmptyOne() throws Exception {
        ComposeSmsActivity activity = openByNumber(3);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        // With the field empty, pressing send passes nothing to SmsManager.
        activity.findViewById(R.id.composeSent).performClick();
        assertNull(sms.getLastSentMultipartTextMessageParams());

        type(activity, "hello");
        // The counter shows characters left and parts: 160 minus the 5 of "hello" gives 155, in 1
        // part.
        assertEquals("155 / 1", text(activity.getWindow().getDecorView(), R.id.composeSmsCount));
        activity.findViewById(R.id.composeSent).performClick();

        // Even one part is sent through sendMultipartTextMessage, so the test checks the multipart
        // params.
        assertEquals("5551234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("hello", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
        // The stored copy has type 2, the Telephony sent type.
        assertEquals("2", value("type", "body='hello'"));
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.composeText));
    }

    @Test
    public void sentAndDeliveredReportsUpdateTheStoredRow() throws Exception {
        ComposeSmsActivity activity = openByNumber(3);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        type(activity, "ok");
        activity.findViewById(R.id.composeSent).performClick();
        // The shadows keep the intents wrapped in the sent and delivery PendingIntents, and the
        // test replays them as broadcasts.
        Intent sent = shadowOf(sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0)).getSavedIntent();
        Intent delivered = shadowOf(sms.getLastSentMultipartTextMessageParams().getDeliveryIntents().get(0)).getSavedIntent();

        report(sent, Activity.RESULT_OK);
        // A successful send sets the Telephony pending status (32), and a successful delivery then
        // sets complete (0).
        assertEquals("32", value("status", "body='ok'"));
        report(delivered, Activity.RESULT_OK);
        assertEquals("0", value("status", "body='ok'"));

        type(activity, "lost");
        activity.findViewById(R.id.composeSent).performClick();
        report(shadowOf(sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0)).getSavedIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
        // A send failure moves the row to the failed type 5 with the failed status 64.
        assertEquals("5", value("type", "body='lost'"));
        assertEquals("64", value("status", "body='lost'"));
    }

    private static void report(Intent intent, int resultCode) {
        // The result code set on the ordered broadcast is what the receiver reads from
        // getResultCode, and idling the main looper delivers it before the asserts.
        app().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void unsentTextIsADraftUntilItIsSent() throws Exception {
        ComposeSmsActivity activity = openByNumber(3);
        type(activity, "later");
        // The draft is written while the screen goes through pause, stop and destroy.
        controller.pause().stop().destroy();
        // Leaving again unchanged replaces the draft instead of adding another.
        for (int i = 0; i < 2; i++) {
            // The list now shows 4 rows, the three messages plus the saved draft.
            openByNumber(4);
            controller.pause().stop().destroy();
        }
        // Leaving twice without changes still leaves a single type 3 draft.
        assertEquals(1, count("type=3"));
        assertEquals("later", value("body", "type=3"));

        activity = openByNumber(4);
        // Reopening loads the draft back into the compose field.
        assertEquals("later", text(activity.getWindow().getDecorView(), R.id.composeText));
        activity.findViewById(R.id.composeSent).performClick();
        // Sending the draft text removes the draft row.
        assertEquals(0, count("type=3"));
        controller.pause().stop().destroy();
        activity = openByNumber(4);
        // With no draft left, a reopened screen starts with an empty field.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.composeText));
    }

    @Test
    public void longPressCopiesDeletesDetailsAndSharesAMessage() throws Exception {
        ContentValues serviceCenter = new ContentValues();
        serviceCenter.put("service_center", "+15550100");
        // The "first" row gets a service center, so the details dialog has one to show.
        app().getContentResolver().update(SMS, serviceCenter, "body=?", new String[]{"first"});
        ComposeSmsActivity activity = openByNumber(3);

        longPressAndPick(activity, 0, R.id.cs_menu_copy_text);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts only the message body on the clipboard.
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressAndPick(activity, 0, R.id.cs_menu_view_details);
        // The details dialog is added asynchronously, so the looper is idled before looking it up
        // by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SMS Details");
        String shown = ((TextView) details.getView()).getText().toString();
        // shown is passed as the failure message, so a failure prints the full details text.
        assertTrue(shown, shown.contains("From: 5551234") && shown.contains("Received: ")
                && shown.contains("Service Center: +15550100"));

        longPressAndPick(activity, 0, R.id.cs_menu_share);
        // Share opens a chooser whose inner intent carries the body as EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("first", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        longPressAndPick(activity, 0, R.id.cs_menu_delete);
        // Delete asks for confirmation first. The screen is recreated while the dialog is open,
        // and confirming afterwards must still delete the row.
        recreate(3);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("body='first'"));
        // count(null) counts every row, which leaves 2: the 3 seeded minus the deleted one.
        assertEquals(2, count(null));
    }

    @Test
    public void aFailedMessageCanBeResent() throws Exception {
        // A type 5 row is a failed message, and its row offers a visible resend button.
        sms("5551234", "retry me", 5, 4000);
        ComposeSmsActivity activity = openByNumber(4);
        View failed = row(activity, 3);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.smsResentButton).getVisibility());

        failed.findViewById(R.id.smsResentButton).performClick();
        // Resend also asks for confirmation, and the test answers it on the recreated screen.
        recreate(4);
        answer(AlertDialog.BUTTON_POSITIVE);

        // Confirming resends the body and turns the failed row into a sent one, so no type 5 row
        // is left.
        assertEquals("retry me", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
        assertEquals(0, count("type=5"));
        assertEquals("2", value("type", "body='retry me'"));
    }

    @Test
    public void callAddContactAndBlackListTheNumber() throws Exception {
        ComposeSmsActivity activity = openByNumber(3);

        activity.findViewById(R.id.composeBtnCall).performClick();
        // The call button starts ACTION_CALL with a tel: URI built from the conversation's number.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        activity.findViewById(R.id.composeBtnAddContact).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        // Add contact passes the number in the PHONE extra of the contacts insert intent.
        assertEquals("5551234", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        activity.findViewById(R.id.composeBtnBlacklist).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming the blacklist dialog stores the number together with the contact's name,
        // which blackList() returns as "number/name".
        assertEquals(java.util.Collections.singletonList("5551234/Ann Lee"), blackList());
    }
}
