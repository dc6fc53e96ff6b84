/*
 * Gives the Robolectric tests their shared setup and helpers. Before each test it installs the
 * SMS, contacts and call-log content providers and the "isms" binder service from the host
 * package. Its helpers seed messages, contacts and black-list rows, read the SMS store and black
 * list back, and drive dialogs, context menus and snackbars. Work that finishes on loaders or
 * background threads is awaited through waitUntil, which idles the main looper in a polling loop.
 * The last dialog pressed is kept in a static field so answer can tell a new dialog from one
 * already handled.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.android.internal.telephony.ISms;

import com.lorroria.android.ebp.helpers.DBAdapter;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.Callable;

import host.CallLogProvider;
import host.ContactsProvider;
import host.SmsProvider;
import host.SmsService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the stand-ins for the host's SMS store, contacts, call log and SMS service (stubs/)
 * before every test; the start command registers them the same way. Also seeds them the way the tests need.
 */
public abstract class HostTest {
    /**
     * Every helper that inserts or queries messages goes through this URI, so seeded rows and
     * assertions read the same provider.
     */
    static final Uri SMS = Uri.parse("content://sms/");

    @Before
    public void registerHostProviders() {
        answered = null;
        register();
    }

    static void register() {
        // The same SmsProvider instance is also registered under "mms-sms", so queries on either
        // authority reach one store.
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", sms);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Registered under the "isms" name so that service-manager lookups of the SMS service
        // return SmsService.
        ShadowServiceManager.addBinderService("isms", ISms.class, SmsService.create());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a message as the SMS store holds it and returns its id. */
    protected static long sms(String address, String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        return Long.parseLong(app().getContentResolver().insert(SMS, values).getLastPathSegment());
    }

    protected static void contact(String name, String number) {
        // Passes a null photo URI, so the contact has no photo.
        contact(name, number, null);
    }

    /** A contact whose photo is a small image file. */
    protected static void contactWithPhoto(String name, String number) throws Exception {
        // The file is named after the number in the cache directory, so two photo contacts with
        // the same number share one file.
        java.io.File photo = new java.io.File(app().getCacheDir(), number + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // An 8x8 ARGB bitmap compressed to PNG at quality 100 gives a real image file that a
            // decoder can read.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        contact(name, number, Uri.fromFile(photo).toString());
    }

    private static void contact(String name, String number, String photoUri) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.PHOTO_URI, photoUri);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    protected static void makeDefaultSmsApp() {
        // Sets the app as the default SMS package and grants the same three permissions
        // GuardActivityTest grants, so activities that check both open directly.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS);
    }

    protected static int count(String selection, String... args) {
        // All columns are queried with the given selection; a null selection counts every message.
        Cursor cursor = app().getContentResolver().query(SMS, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected static String value(String column, String selection, String... args) {
        // Sorted by _id descending, so with several matches the most recently inserted row is
        // read; returns null when nothing matches.
        Cursor cursor = app().getContentResolver().query(SMS, new String[]{column}, selection, args, "_id DESC");
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    protected static boolean calls() {
        // Reads the "calls" flag from the "onoff" preferences and gives false when it was never
        // written.
        return app().getSharedPreferences("onoff", 0).getBoolean("calls", false);
    }

    /** The text of the snackbar the activity shows, once it is up. */
    protected static String snackbar(android.app.Activity activity) throws Exception {
        waitUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        return ((android.widget.TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Picks an item of a context menu, on a list row when a row id is given. */
    protected static boolean pick(android.app.Activity activity, int item, long rowId) {
        // getMenuInfo is overridden so the activity receives an AdapterContextMenuInfo whose id is
        // rowId; its view is null and its position 0.
        return activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(item) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        });
    }

    protected static long blackListed(String number, String name) {
        DBAdapter db = new DBAdapter(app()).open();
        long id = db.createReminder(number, name);
        db.close();
        return id;
    }

    /** The black list as "number/name" rows, newest first. */
    protected static java.util.List<String> blackList() {
        DBAdapter db = new DBAdapter(app()).open();
        Cursor rows = db.fetchAllReminders();
        java.util.List<String> list = new java.util.ArrayList<>();
        while (rows.moveToNext()) {
            // Columns 1 and 2 are joined as number and name, giving for example "5551234/Ann Lee".
            list.add(rows.getString(1) + "/" + rows.getString(2));
        }
        rows.close();
        db.close();
        return list;
    }

    /** Types into a field of a black-list editor, recreates it as a rotation does, then confirms. */
    protected static void typeRecreateAndConfirm(Class<? extends android.app.Activity> editor, android.content.Intent started,
                                                 int field, String text) {
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> controller =
                Robolectric.buildActivity(editor, started).setup();
        ((android.widget.TextView) controller.get().findViewById(field)).setText(text);
        // The confirm click goes to the instance returned by recreate, so the typed value has to
        // survive recreation to be saved.
        controller.recreate().get().findViewById(R.id.btn_black_list_confirm).performClick();
    }

    /** Presses a button of the newest dialog once it is up, as a user does. */
    protected static void answer(int button) throws Exception {
        // The dialog pressed last time is captured so the wait ends only on a dialog shown after
        // it; two answer calls in a row therefore press two different dialogs.
        final android.app.Dialog previous = answered;
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        answered = ShadowAlertDialog.getLatestAlertDialog();
        ((AlertDialog) answered).getButton(button).performClick();
        // Idling after the click runs whatever the button posted to the main looper before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static so that successive answer calls within one test share it.
     */
    private static android.app.Dialog answered;

    /** Runs the main looper until the condition holds: loaders and background threads are real. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with a 10 ms sleep, about five seconds plus idle time, before
        // failing with "timed out". The condition is checked right after each idle, so one that
        // already holds returns without sleeping.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
