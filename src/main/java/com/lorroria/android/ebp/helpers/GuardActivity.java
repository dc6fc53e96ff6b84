/*
 * Gate activity whose nextStep re-reads the system state on each call and asks only for the first
 * missing requirement. The Continue button, the default-app result and the permission result all
 * re-enter nextStep, so progress is never stored in fields. When nothing is missing, it opens the
 * SMS manager and finishes.
 */
package com.lorroria.android.ebp.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.lorroria.android.ebp.MySmsManager;
import com.lorroria.android.ebp.R;

/**
 * Stands before the SMS screens: asks to become the default SMS app, then for READ_SMS, CALL_PHONE
 * and WRITE_CONTACTS, and opens MySmsManager once both are given.
 */
public class GuardActivity extends Activity {
    /**
     * There are separate request codes for the default-app dialog and the permission request, and
     * each callback checks only its own.
     */
    private static final int FOR_RESULT_INTENT_DEFAULT_SMS = 1;
    private static final int PERMISSION_SMS_MODULE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guard_activity);
        setTitle(R.string.default_sms_alert_title);

        findViewById(R.id.btnGuardContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
    }

    /**
     * Telephony.Sms.getDefaultSmsPackage and requestPermissions need newer API levels, which is
     * why the lint checks are suppressed here.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    private void nextStep() {
        // A null default package, meaning no default is set, also fails this equals test and leads
        // to the change request.
        if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
            startActivityForResult(intent, FOR_RESULT_INTENT_DEFAULT_SMS);
        } else if (!isPermissionForSMSModule()) {
            requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_CONTACTS}, PERMISSION_SMS_MODULE);
        } else {
            startActivity(new Intent(this, MySmsManager.class));
            // finish takes the gate off the back stack, so pressing back from the SMS manager does
            // not return here.
            finish();
        }
    }

    @SuppressLint("NewApi")
    private boolean isPermissionForSMSModule() {
        // All three must be granted; a single denial keeps the screen on the request step.
        return checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or refused default-app dialog does nothing, and the user has to tap Continue
        // again.
        if (requestCode == FOR_RESULT_INTENT_DEFAULT_SMS && resultCode == RESULT_OK) {
            nextStep();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_SMS_MODULE) {
            // The grant array is not read. Checking the permissions again means a partial grant
            // counts as a failure and shows the toast.
            if (isPermissionForSMSModule()) {
                nextStep();
            } else {
                Toast.makeText(this, R.string.requires_permission, Toast.LENGTH_LONG).show();
            }
        }
    }
}
