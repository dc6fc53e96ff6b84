/*
 * Drives the MySettings switches through their rows and checks both the switch state and the
 * "onoff" preference each one writes. Call blocking needs CALL_PHONE. SMS blocking first goes
 * through a dialog and a request for the default SMS role, then asks for three permissions. The
 * private-number and log switches start on and toggle their preferences directly. Permission
 * results are fed by calling onRequestPermissionsResult with -1 for denied and 0 for granted.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MySettingsTest extends HostTest {
    private static SharedPreferences onOff() {
        // Mode 0 is MODE_PRIVATE; this is the same file HostTest.calls reads.
        return app().getSharedPreferences("onoff", 0);
    }

    private static boolean checked(Activity settings, int id) {
        return ((SwitchCompat) settings.findViewById(id)).isChecked();
    }

    @Test
    public void callBlockingAsksForThePhonePermissionAndSwitchesOnWhenGranted() throws Exception {
        MySettings settings = Robolectric.buildActivity(MySettings.class).setup().get();

        // The click goes to the row, so the row's listener asks for the permission, and the switch
        // stays off until a result arrives.
        settings.findViewById(R.id.mySettings_switchCallsRow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertFalse(checked(settings, R.id.mySettings_switchCalls));

        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals(settings.getString(R.string.requires_permission), snackbar(settings));
        // With true as the default, this assert passes only if "calls" was actually stored as
        // false; a missing key would fail it.
        assertFalse(onOff().getBoolean("calls", true));

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(onOff().getBoolean("calls", false));
        assertTrue(checked(settings, R.id.mySettings_switchCalls));

        // A second row click while the permission is held turns blocking off without a new
        // request.
        settings.findViewById(R.id.mySettings_switchCallsRow).performClick();
        assertFalse(onOff().getBoolean("calls", true));
    }

    @Test
    public void smsBlockingNeedsTheDefaultRoleThenThePermissions() throws Exception {
        MySettings settings = Robolectric.buildActivity(MySettings.class).setup().get();

        settings.findViewById(R.id.mySettings_switchSmsRow).performClick();
        // The positive button of the role dialog leads to the change-default request checked next.
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult change = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.intent.getAction());
        // A cancelled result with no default package set leaves "sms" false and the switch off.
        shadowOf(settings).receiveResult(change.intent, Activity.RESULT_CANCELED, null);
        assertFalse(onOff().getBoolean("sms", false));
        assertFalse(checked(settings, R.id.mySettings_switchSms));

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        // The same request is answered again, now with the role held and RESULT_OK, which turns
        // "sms" on before any SMS permission is granted.
        shadowOf(settings).receiveResult(change.intent, Activity.RESULT_OK, null);
        assertTrue(onOff().getBoolean("sms", false));

        // With the role but without the permissions, switching on asks for them.
        settings.findViewById(R.id.mySettings_switchSmsRow).performClick();
        // The first click switched blocking off; this second click switches it back on and, with
        // the permissions missing, triggers the request.
        settings.findViewById(R.id.mySettings_switchSmsRow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        // Grants exactly the requested names so the permission check after the result passes.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        assertTrue(onOff().getBoolean("sms", false));
        assertTrue(checked(settings, R.id.mySettings_switchSms));
    }

    @Test
    public void privateNumbersAndTheLogSwitchesWriteTheirPreferences() {
        MySettings settings = Robolectric.buildActivity(MySettings.class).setup().get();
        // Private numbers are blocked by default, as the receivers read it.
        assertTrue(checked(settings, R.id.mySettings_switchPrivateNumber));
        assertTrue(checked(settings, R.id.mySettings_switchKeepBlockedCallsLog));
        assertTrue(checked(settings, R.id.mySettings_switchKeepBlockedSMSLog));

        // Each row click flips its switch from the default on to off.
        settings.findViewById(R.id.mySettings_switchPrivateNumberRow).performClick();
        settings.findViewById(R.id.mySettings_switchKeepBlockedCallsLogRow).performClick();
        settings.findViewById(R.id.mySettings_switchKeepBlockedSMSLogRow).performClick();

        // The true defaults mean each key must be stored as false for these asserts to pass.
        assertFalse(onOff().getBoolean("block_private_calls", true));
        assertFalse(onOff().getBoolean("keep_blocked_calls_log", true));
        assertFalse(onOff().getBoolean("keep_blocked_sms_log", true));

        // A fresh activity reads the stored values back, so its switches show off.
        settings = Robolectric.buildActivity(MySettings.class).setup().get();
        assertFalse(checked(settings, R.id.mySettings_switchPrivateNumber));
        assertFalse(checked(settings, R.id.mySettings_switchKeepBlockedCallsLog));
    }
}
