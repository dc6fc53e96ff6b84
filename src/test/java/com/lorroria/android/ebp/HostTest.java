package com.lorroria.android.ebp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import host.CallLogProvider;
import host.ContactsProvider;
import host.SmsProvider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the stand-ins for the host's SMS store, contacts and call log (stubs/) before every
 * test; the start command registers them the same way. Also seeds them the way the tests need.
 */
public abstract class HostTest {
    static final Uri SMS = Uri.parse("content://sms/");

    @Before
    public void registerHostProviders() {
        answered = null;
        register();
    }

    static void register() {
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", sms);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // A phone has the SMS service that SmsManager.divideMessage asks for its subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder")
                        ? new Binder() : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a message as the SMS store holds it and returns its id. */
    static long sms(String address, String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        return Long.parseLong(app().getContentResolver().insert(SMS, values).getLastPathSegment());
    }

    static void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    static void makeDefaultSmsApp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS);
    }

    static int count(String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(SMS, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    static String value(String column, String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(SMS, new String[]{column}, selection, args, "_id DESC");
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /** Presses a button of the newest dialog once it is up, as a user does. */
    static void answer(int button) throws Exception {
        final android.app.Dialog previous = answered;
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        answered = ShadowAlertDialog.getLatestAlertDialog();
        ((AlertDialog) answered).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.app.Dialog answered;

    /** Runs the main looper until the condition holds: loaders and background threads are real. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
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
