/*
 * Walks GuardActivity through its whole flow in one test. The continue button asks to become the
 * default SMS app. An OK result with the role held leads to a request for three permissions. A
 * denial leaves the activity open, and a grant starts MySmsManager and finishes the guard. Each
 * step relies on the shadow state set just before it, so the order of role, result and grant
 * matters.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.app.Activity;
import android.provider.Telephony;

import com.lorroria.android.ebp.helpers.GuardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuardActivityTest extends HostTest {
    @Test
    public void asksForTheDefaultRoleThenThePermissionsThenOpensTheSmsManager() {
        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();

        guard.findViewById(R.id.btnGuardContinue).performClick();
        ShadowActivity.IntentForResult change = shadowOf(guard).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.intent.getAction());
        assertEquals(app().getPackageName(), change.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // The default package is set before the result is delivered, so the activity finds the
        // role held when it handles RESULT_OK.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        shadowOf(guard).receiveResult(change.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(guard).getLastRequestedPermission();
        // The result arrays below give one code per requested permission: -1 is
        // PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        assertEquals(3, request.requestedPermissions.length);

        // A denial keeps the user here.
        guard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        assertTrue(!guard.isFinishing());

        // The grant is recorded on the shadow application as well as reported as 0 in the result
        // array, so a later check of the granted state also passes.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS);
        guard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(MySmsManager.class.getName(), shadowOf(guard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guard.isFinishing());
    }
}
