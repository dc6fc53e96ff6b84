/*
 * Tests NewConversation's contact list. Contacts load sorted by name, and the search view filters
 * them. A contact change while a filter is active never shows an unfiltered count. A number-like
 * query adds a "To" row that opens a conversation with that number once the default SMS role is
 * granted. The second test checks that without permissions the activity requests four,
 * READ_CONTACTS fourth, and finishes when that one is denied.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest extends HostTest {
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.newConversationContactName)).getText().toString();
    }

    @Test
    public void listsFiltersAndOpensAConversationAfterAskingForTheDefaultRole() throws Exception {
        contact("Zoe Park", "5550001");
        contact("Amy Cole", "5550002");
        // Eve Moss has an empty number yet still appears, making three rows.
        contact("Eve Moss", "");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS);
        NewConversation activity = Robolectric.buildActivity(NewConversation.class).setup().get();
        final ListView list = activity.findViewById(R.id.newConversationListView);
        // Rows come back alphabetically, Amy, Eve, Zoe, not in insert order.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Amy Cole", name(list, 0));
        assertEquals("Eve Moss", name(list, 1));
        assertEquals("Zoe Park", name(list, 2));

        activity.mSearchView.setQuery("zo", false);
        waitUntil(() -> list.getAdapter().getCount() == 1 && name(list, 0).equals("Zoe Park"));
        // A change to the contacts reloads the filtered list only: every list shown stays filtered.
        contact("Bob Stone", "5550003");
        java.util.Set<Integer> shown = new java.util.HashSet<>();
        // For about one second, runs one main-looper task at a time and records the adapter count
        // after each task, so even a brief unfiltered list would land in the set.
        for (long until = System.currentTimeMillis() + 1000; System.currentTimeMillis() < until; Thread.sleep(2)) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            shown.add(list.getAdapter().getCount());
        }
        // Only the count 1 was ever seen.
        assertEquals(java.util.Collections.singleton(1), shown);

        activity.mSearchView.setQuery("555000", false);
        // "555000" matches the three contacts numbered 5550001 to 5550003, plus a first row
        // labelled "To" for the typed number, giving four; Eve's empty number does not match.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("To", name(list, 0));

        // Position 0 is the "To" row; the change-default request comes before any compose intent.
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult change = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.intent.getAction());
        shadowOf(activity).receiveResult(change.intent, Activity.RESULT_OK, null);
        // After RESULT_OK the compose intent carries the query exactly as typed, smsto:555000.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, open.getAction());
        assertEquals("smsto:555000", open.getDataString());
        assertEquals(ComposeSmsActivity.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void withoutThePermissionsItAsksAndClosesOnDenial() {
        NewConversation activity = Robolectric.buildActivity(NewConversation.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Index 3 is READ_CONTACTS; the results grant the first three and deny it, and the
        // activity finishes.
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[3]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0, -1});
        assertEquals(true, activity.isFinishing());
    }
}
