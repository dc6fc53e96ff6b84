/*
 * Drives the blacklist package's list screen and entry editor, including the CALL_PHONE permission
 * request that comes before adding. Screens are built through start; save opens the editor with
 * the intent the previous screen started, optionally types a number, and confirms. Entries come
 * from typing, a picked contact, the recent-call list or the recent-SMS list, and the stored list
 * is compared through blackList as number/name strings, newest first. Editing, a duplicate number,
 * deleting, clearing and recreating an open editor are covered as well.
 */
package com.lorroria.android.ebp.blacklist;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroria.android.ebp.HostTest;
import com.lorroria.android.ebp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest extends HostTest {
    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the editor the black list started, types a number and saves. */
    private static BlackListNewItem save(Intent started, String number) {
        BlackListNewItem editor = (BlackListNewItem) start(BlackListNewItem.class, started);
        // null leaves the number field as the started intent filled it.
        if (number != null) {
            ((TextView) editor.findViewById(R.id.number)).setText(number);
        }
        editor.findViewById(R.id.btn_black_list_confirm).performClick();
        // Returned so the caller can check whether confirming finished the editor.
        return editor;
    }

    @Test
    public void addByTypingAsksForThePhonePermissionFirst() throws Exception {
        BlackList list = (BlackList) start(BlackList.class, null);

        // Without CALL_PHONE granted, the add menu requests the permission instead of starting the
        // editor.
        pick(list, R.id.menu_insert_black_list_btn, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // -1 is PERMISSION_DENIED: the list shows the permission snackbar and starts nothing.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals(list.getString(R.string.permission_snackbar_CALL_PHONE), snackbar(list));
        assertFalse(calls());

        // Granting in the shadow app first lets checks made while handling the result see the
        // permission; 0 is PERMISSION_GRANTED.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(calls());
        Intent started = shadowOf(list).getNextStartedActivity();

        // Confirming with an empty number leaves the editor open and saves nothing.
        BlackListNewItem empty = save(started, null);
        assertFalse(empty.isFinishing());
        assertEquals(Collections.emptyList(), blackList());

        // The same started intent opens a fresh editor; with a number typed it saves an entry with
        // an empty name and finishes.
        assertTrue(save(started, "5551234").isFinishing());
        assertEquals(Collections.singletonList("5551234/"), blackList());
    }

    @Test
    public void addFromAContactARecentCallOrARecentSms() throws Exception {
        contact("Ann Lee", "5551234");
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5559876");
        // The cached name Bob becomes the entry's name.
        call.put(CallLog.Calls.CACHED_NAME, "Bob");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        // 90 seconds ago, which the recent-call row shows as 1 minute, so elapsed time is cut to
        // whole minutes.
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 90000);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        // Cy's number is also the SMS sender, so the SMS entry is named from that contact.
        contact("Cy", "5550000");
        sms("5550000", "spam", 1, System.currentTimeMillis());
        // Every permission is granted up front so each menu goes straight to its screen.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        BlackList list = (BlackList) start(BlackList.class, null);

        pick(list, R.id.menu_insert_contactnumber_btn, 0);
        ShadowActivity.IntentForResult pickContact = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickContact.intent.getAction());
        // Row 1 is the first stored phone, Ann Lee.
        shadowOf(list).receiveResult(pickContact.intent, Activity.RESULT_OK,
                new Intent().setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath("1").build()));
        save(shadowOf(list).getNextStartedActivity(), null);
        // Clears leftover intents so the next lookup returns the one the recent-call menu starts.
        shadowOf(list).clearNextStartedActivities();

        pick(list, R.id.menu_insert_recentcall_btn, 0);
        BlackListRecentCallList calls = (BlackListRecentCallList) start(BlackListRecentCallList.class, shadowOf(list).getNextStartedActivity());
        ListView callRows = calls.getListView();
        // Row 0 is the single call, shown with its age in minutes.
        assertEquals("1 " + calls.getString(R.string.time_minutes_ago), ((TextView) callRows.getAdapter().getView(0, null, callRows)
                .findViewById(R.id.recent_call_duration)).getText().toString());
        callRows.performItemClick(null, 0, 0);
        save(shadowOf(calls).getNextStartedActivity(), null);

        pick(list, R.id.menu_insert_recentSMS_btn, 0);
        BlackListRecentSMSList messages = (BlackListRecentSMSList) start(BlackListRecentSMSList.class, shadowOf(list).getNextStartedActivity());
        messages.getListView().performItemClick(null, 0, 0);
        save(shadowOf(messages).getNextStartedActivity(), null);

        // After the grants, calls() holds true.
        assertTrue(calls());
        // Newest first: SMS, call, then contact.
        assertEquals(Arrays.asList("5550000/Cy", "5559876/Bob", "5551234/Ann Lee"), blackList());
    }

    @Test
    public void anEditorRecreatedWhileOpenStillSavesItsEntry() {
        long first = blackListed("5551234", "Ann");
        BlackList list = (BlackList) start(BlackList.class, null);
        pick(list, R.id.black_list_menu_edit, first);
        // Only the number is changed; the name Ann carries over.
        typeRecreateAndConfirm(BlackListNewItem.class, shadowOf(list).getNextStartedActivity(), R.id.number, "5550000");
        assertEquals(Collections.singletonList("5550000/Ann"), blackList());

        // A plain intent, with no entry to edit, adds a new row with an empty name.
        typeRecreateAndConfirm(BlackListNewItem.class, new Intent(app(), BlackListNewItem.class), R.id.number, "5559876");
        assertEquals(Arrays.asList("5559876/", "5550000/Ann"), blackList());
    }

    @Test
    public void editDeleteAndClearAll() throws Exception {
        long first = blackListed("5551234", "Ann");
        long second = blackListed("5559876", "Bob");
        BlackList list = (BlackList) start(BlackList.class, null);
        // Both stored entries are listed when the screen opens.
        assertEquals(2, list.getListView().getAdapter().getCount());

        pick(list, R.id.black_list_menu_edit, first);
        BlackListNewItem editor = (BlackListNewItem) start(BlackListNewItem.class, shadowOf(list).getNextStartedActivity());
        // The editor opens filled with the entry's current name.
        assertEquals("Ann", ((TextView) editor.findViewById(R.id.cName)).getText().toString());
        ((TextView) editor.findViewById(R.id.number)).setText("5550000");
        editor.findViewById(R.id.btn_black_list_confirm).performClick();
        // The edited entry keeps its place after Bob, who was added later.
        assertEquals(Arrays.asList("5559876/Bob", "5550000/Ann"), blackList());

        // A number already listed can't be taken by another entry: the edit fails and says so.
        pick(list, R.id.black_list_menu_edit, first);
        editor = (BlackListNewItem) start(BlackListNewItem.class, shadowOf(list).getNextStartedActivity());
        ((TextView) editor.findViewById(R.id.number)).setText("5559876");
        editor.findViewById(R.id.btn_black_list_confirm).performClick();
        assertEquals(editor.getString(R.string.task_update_fail_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("5559876/Bob", "5550000/Ann"), blackList());

        pick(list, R.id.black_list_menu_delete, second);
        // Deleting removes only the chosen row and refreshes the list view.
        assertEquals(1, list.getListView().getAdapter().getCount());
        pick(list, R.id.black_list_menu_clearAll, 0);
        assertEquals(0, list.getListView().getAdapter().getCount());
        assertEquals(Collections.emptyList(), blackList());
    }
}
