/*
 * Tests MySmsSearchManager's search. Typed text matches a message body, a contact name or a
 * number, and the match is highlighted with a background colour span. Bodies show as raw text,
 * avatars reset correctly when a row is reused, and long presses black-list or delete a
 * conversation, also across recreation. seed makes the app the default SMS app, stores three
 * messages in two conversations and waits for the unfiltered list to show two rows. search types a
 * query, waits for a fresh adapter with one matching row and renders it.
 */
package com.lorroria.android.ebp;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MySmsSearchManagerTest extends HostTest {
    private ActivityController<MySmsSearchManager> controller;
    private MySmsSearchManager activity;
    private ListView list;

    @Before
    public void seed() throws Exception {
        makeDefaultSmsApp();
        contactWithPhoto("Ann Lee", "5551234");
        sms("5551234", "lunch at noon", 1, 2000);
        sms("5551234", "ok", 2, 3000);
        sms("5559876", "meeting tomorrow", 1, 1000);
        controller = Robolectric.buildActivity(MySmsSearchManager.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.mySmsSearchManagerListView);
        // Three messages from two addresses give two rows, 5551234 and 5559876.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    /**
     * Waits, up to the waitUntil timeout, for a one-row result whose mCursor row holds the
     * expected address in column 0, so a one-row result for another sender does not end the wait.
     */
    private View search(String query, String address) throws Exception {
        final android.widget.ListAdapter before = list.getAdapter();
        ((TextView) activity.findViewById(R.id.search_sms_text)).setText(query);
        // A new search gives the list a new adapter; the one before may show the same row.
        waitUntil(() -> list.getAdapter() != before && list.getAdapter().getCount() == 1
                && MySmsSearchManager.mCursor.getString(0).equals(address));
        return list.getAdapter().getView(0, null, list);
    }

    private static boolean highlighted(View row, int id) {
        CharSequence text = ((TextView) row.findViewById(id)).getText();
        // True when any BackgroundColorSpan covers part of the text; the cast throws
        // ClassCastException if the text is not Spanned.
        return ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length > 0;
    }

    @Test
    public void findsByBodyNameOrNumberWithTheMatchHighlightedAndOpensIt() throws Exception {
        View row = search("lunch", "5551234");
        assertTrue(highlighted(row, R.id.smsMessage));
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.smsContactNumber)).getText().toString());

        // "Ann" matches no body or number, only the contact name, so the highlight moves to the
        // name field.
        row = search("Ann", "5551234");
        assertTrue(highlighted(row, R.id.smsContactNumber));

        // A body shows as sent, markup and all. A row that showed a photo, reused for a message
        // without a number, shows the text avatar.
        assertEquals(View.VISIBLE, row.findViewById(R.id.contactAvatar).getVisibility());
        sms("", "2 < 3 <b>tea</b>", 1, 4000);
        // The upper-case query "TEA" finds the lower-case "tea", and the < and <b> in the body
        // must come back unchanged, not parsed as HTML.
        search("TEA", "");
        View reused = list.getAdapter().getView(0, row, list);
        assertEquals("2 < 3 <b>tea</b>", ((TextView) reused.findViewById(R.id.smsMessage)).getText().toString());
        assertTrue(highlighted(reused, R.id.smsMessage));
        assertEquals(View.GONE, reused.findViewById(R.id.contactAvatar).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.textAvatar).getVisibility());

        // "9876" matches only the number 5559876.
        search("9876", "5559876");
        // Position 0 decides which conversation opens; the row view passed here is the older one.
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:" + value("thread_id", "address=?", "5559876"), open.getDataString());
        assertEquals(ComposeSmsActivity.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // Opening a result does not finish the search screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressBlackListsOrDeletesTheConversation() throws Exception {
        // Narrows the list to 5551234 so that position 0 is that conversation.
        search("lunch", "5551234");

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(java.util.Collections.singletonList("5551234/Ann Lee"), blackList());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> count("address=?", "5551234") == 0);
        // Only 5559876's message remains.
        assertEquals(1, count(null));
    }

    @Test
    public void theDeleteDialogsOutliveRecreationAndDeleteThePressedConversation() throws Exception {
        // Position 1 of the unfiltered list is 5559876, the older conversation at date 1000.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        controller.recreate();
        answer(AlertDialog.BUTTON_POSITIVE);
        controller.recreate();
        // A message from a new sender moves the pressed conversation down while the last dialog is open.
        sms("5550000", "newer", 1, 5000);
        // Waits for three rows with the new sender on top, so the pressed conversation has moved
        // before the final confirm.
        waitUntil(() -> MySmsSearchManager.mCursor.getCount() == 3);
        answer(AlertDialog.BUTTON_POSITIVE);

        waitUntil(() -> count("address=?", "5559876") == 0);
        // 5551234's two messages and the new message remain.
        assertEquals(3, count(null));
    }
}
