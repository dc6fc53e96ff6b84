/*
 * Drives the root package's black-list screens end to end: the list activity, the entry editor and
 * the recent-call and recent-SMS pickers. Each screen is built through start, and an entry chosen
 * on another screen is saved by opening the editor with the intent that screen started and
 * pressing confirm. The stored list is read back with blackList as number/name strings, newest
 * first, and compared after each step. Backup and restore go through the list's buttons, a
 * confirmation dialog and a file under external storage.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older black list in the root package, with backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class OldBlackListTest extends HostTest {
    /** Makes the host look like a device: the app's databases under $ANDROID_DATA/data/<package>/. */
    @Before
    public void deviceDataDirectory() throws Exception {
        // The folder Robolectric really keeps this app's databases in; mkdirs makes sure the link
        // below has an existing target.
        File databases = app().getDatabasePath("SuperCallBlocker").getParentFile();
        databases.mkdirs();
        Path link = Paths.get(Environment.getDataDirectory().getPath(), "data", app().getPackageName(), "databases");
        // createSymbolicLink does not create missing parent folders, so they are made first.
        Files.createDirectories(link.getParent());
        // This setup runs before every test, and createSymbolicLink fails if the link is already
        // there.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, databases.toPath());
        // External storage is reported as mounted so the backup tests have somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // menus are ready on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void save(Intent started) {
        // Confirms without typing, so the entry holds only what the started intent filled in.
        start(BlackListNewItem.class, started).findViewById(R.id.btn_black_list_confirm).performClick();
    }

    @Test
    public void addsFromItsButtonAndMenus() throws Exception {
        contact("Ann Lee", "5551234");
        // An incoming call with no cached name, which the list later saves as the Unknown call
        // entry.
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5559876");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        // An inbox message from a number with no contact, which becomes the Unknown SMS entry.
        sms("5550000", "spam", 1, System.currentTimeMillis());
        BlackList list = (BlackList) start(BlackList.class, null);

        // Typed entry first: its number is set by hand and its name is left empty.
        pick(list, R.id.menu_insert_black_list_btn, 0);
        BlackListNewItem typed = (BlackListNewItem) start(BlackListNewItem.class, shadowOf(list).getNextStartedActivity());
        ((TextView) typed.findViewById(R.id.number)).setText("5554444");
        typed.findViewById(R.id.btn_black_list_confirm).performClick();

        shadowOf(list).clickMenuItem(R.id.menu_insert_contactnumber);
        Intent pickContact = shadowOf(list).getNextStartedActivity();
        // Answers the contact picker with phone row 1, the contact stored above, which the list
        // turns into an editor intent.
        shadowOf(list).receiveResult(pickContact, Activity.RESULT_OK,
                new Intent().setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath("1").build()));
        save(shadowOf(list).getNextStartedActivity());
        // Drops any intents still queued so the next getNextStartedActivity returns the one the
        // recent-call menu starts.
        shadowOf(list).clearNextStartedActivities();

        shadowOf(list).clickMenuItem(R.id.menu_insert_recentcall);
        // The only call is row 0; clicking it starts the editor for that number.
        Activity calls = start(BlackListRecentCallList.class, shadowOf(list).getNextStartedActivity());
        ((android.app.ListActivity) calls).getListView().performItemClick(null, 0, 0);
        save(shadowOf(calls).getNextStartedActivity());

        pick(list, R.id.menu_insert_recentSMS_btn, 0);
        // Row 0 is the only stored message, from 5550000.
        Activity messages = start(BlackListRecentSMSList.class, shadowOf(list).getNextStartedActivity());
        ((android.app.ListActivity) messages).getListView().performItemClick(null, 0, 0);
        save(shadowOf(messages).getNextStartedActivity());

        // Newest entries come first, so this is the reverse of the adding order; the typed entry
        // has an empty name.
        assertEquals(Arrays.asList("5550000/Unknown SMS", "5559876/Unknown call", "5551234/Ann Lee", "5554444/"), blackList());
        // The home menu item closes the list screen.
        shadowOf(list).clickMenuItem(R.id.menu_home);
        assertTrue(list.isFinishing());
    }

    @Test
    public void editDeleteAndClearAll() {
        // blackListed returns the new row's id, which pick takes as the id of the item the menu
        // acts on.
        long first = blackListed("5551234", "Ann");
        long second = blackListed("5559876", "Bob");
        BlackList list = (BlackList) start(BlackList.class, null);

        // Editing changes only the name; the number is left as it was.
        pick(list, R.id.black_list_menu_edit, first);
        BlackListNewItem editor = (BlackListNewItem) start(BlackListNewItem.class, shadowOf(list).getNextStartedActivity());
        ((TextView) editor.findViewById(R.id.cName)).setText("Ann Lee");
        editor.findViewById(R.id.btn_black_list_confirm).performClick();
        // The edit happens in place: still two rows, and Bob, added later, still comes first.
        assertEquals(Arrays.asList("5559876/Bob", "5551234/Ann Lee"), blackList());

        pick(list, R.id.black_list_menu_delete, second);
        // The list view reflects the delete at once.
        assertEquals(1, list.getListView().getAdapter().getCount());
        // Clear-all needs no item, so 0 is passed as the id.
        pick(list, R.id.black_list_menu_clearAll, 0);
        assertEquals(Collections.emptyList(), blackList());
    }

    @Test
    public void anEditorRecreatedWhileOpenStillSavesItsEntry() {
        long first = blackListed("5551234", "Ann");
        BlackList list = (BlackList) start(BlackList.class, null);
        pick(list, R.id.black_list_menu_edit, first);
        // The recreated editor still edits entry first, so the name changes on that row instead of
        // a new row being added.
        typeRecreateAndConfirm(BlackListNewItem.class, shadowOf(list).getNextStartedActivity(), R.id.cName, "Ann Lee");
        assertEquals(Collections.singletonList("5551234/Ann Lee"), blackList());

        // An editor opened with a plain intent adds a new row, which lists first with an empty
        // name.
        typeRecreateAndConfirm(BlackListNewItem.class, new Intent(app(), BlackListNewItem.class), R.id.number, "5559876");
        assertEquals(Arrays.asList("5559876/", "5551234/Ann Lee"), blackList());
    }

    @Test
    public void backupAndRestoreAfterConfirmation() throws Exception {
        blackListed("5551234", "Ann");
        BlackList list = (BlackList) start(BlackList.class, null);

        // Backup writes ebp/blacklist_backup.db under external storage and reports success with a
        // toast.
        list.findViewById(R.id.btnBlackListBackup).performClick();
        assertEquals(list.getString(R.string.task_backup_success_message), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ebp/blacklist_backup.db").exists());

        // Added after the backup, so a successful restore must remove it.
        blackListed("5559876", "Bob");
        list.findViewById(R.id.btnBlackListRestore).performClick();
        // Restore runs only once the dialog's positive button is pressed.
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(list.getString(R.string.task_restore_success_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("5551234/Ann"), blackList());
        // The list view is refreshed to the restored single entry.
        assertEquals(1, list.getListView().getAdapter().getCount());
    }

    @Test
    public void restoreRefusesAFileThatIsNotABackup() throws Exception {
        blackListed("5551234", "Ann");
        File backup = new File(Environment.getExternalStorageDirectory(), "ebp/blacklist_backup.db");
        // Fills the backup path with plain text so restore meets a file that is not an SQLite
        // database.
        backup.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(backup)) {
            out.write("not a database".getBytes());
        }
        BlackList list = (BlackList) start(BlackList.class, null);

        list.findViewById(R.id.btnBlackListRestore).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        // The failure toast is shown and the current list is kept as it was.
        assertEquals(list.getString(R.string.task_restore_fail_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("5551234/Ann"), blackList());
    }
}
