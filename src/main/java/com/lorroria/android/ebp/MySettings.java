/*
 * Settings screen that turns call blocking, SMS blocking, private-number blocking and the two
 * blocked-log options on or off, storing each choice as a boolean in the "onoff" preferences file.
 * onCreate binds the views and installs the switch and row listeners. onResume brings the switches
 * back in line with the stored flags, the granted runtime permissions and the current default SMS
 * app. onRequestPermissionsResult and onActivityResult finish an enable that had to wait for a
 * permission dialog or the default-SMS prompt. All writes to "onoff" go through one static editor,
 * and because setChecked fires a switch's listener whenever its state changes, code that flips a
 * switch also runs that switch's persistence logic.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MySettings extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the context for toasts and the default-SMS
     * dialog.
     */
    Context mContext;
    /**
     * The three blocking switches; their checked state mirrors the "calls", "sms" and
     * "block_private_calls" flags.
     */
    SwitchCompat switchCalls;
    SwitchCompat switchSMS;
    SwitchCompat switchPrivateNumber;

    /**
     * Rows wrapping each switch; clicking a row toggles its switch, which then runs that switch's
     * own listener.
     */
    RelativeLayout switchCallsRow;
    RelativeLayout switchSmsRow;
    RelativeLayout switchPrivateNumberRow;

    SwitchCompat switchKeepBlockedCallsLog;
    RelativeLayout switchKeepBlockedCallsLogRow;
    SwitchCompat switchKeepBlockedSMSLog;
    RelativeLayout switchKeepBlockedSMSLogRow;
    /**
     * Shown and made clickable only under the first package id checked in onCreate.
     */
    RelativeLayout removeAdRow;

    /**
     * Holds the most recent indefinite permission snackbar; null until a permission request is
     * denied. On API 23+ the calls, SMS and private-number listeners dismiss it when switched on.
     */
    Snackbar snackbar;

    /**
     * Static, so the handle and editor are reassigned by every onCreate and stay null until the
     * first one runs; onResume and the permission callbacks depend on onCreate having set them.
     */
    private static SharedPreferences onOff;
    private static SharedPreferences.Editor onOffEditor;

    /**
     * Request codes that route the permission callback and the default-SMS result to the right
     * branch; they must stay distinct.
     */
    private static final int PERMISSION_CALL_PHONE = 1;
    private static final int PERMISSION_SMS_MODULE = 2;
    private static final int FOR_RESULT_INTENT_DEFAULT_SMS_FOR_SWITCH = 3;

    /**
     * PrivateResource is suppressed because the navigation icon is the support library's own
     * back-arrow drawable.
     */
    @SuppressLint("PrivateResource")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.my_settings_status_bar));
        }
        setContentView(R.layout.my_settings);

        mContext = this;

        /** ------------------------- MY SETTINGS TOOLBAR ------------------------- */
        Toolbar toolbar = findViewById(R.id.toolbarMySettings);
        toolbar.setTitle(R.string.btn_Settings);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /** ------------------------- SWITCH CALLS AND SWITCH SMS ------------------------- */

        onOff = getSharedPreferences("onoff", Context.MODE_PRIVATE);
        // One editor serves every writer; commit persists synchronously on the UI thread before
        // the next step runs.
        onOffEditor = onOff.edit();

        switchCalls = findViewById(R.id.mySettings_switchCalls);
        switchSMS = findViewById(R.id.mySettings_switchSms);
        switchPrivateNumber = findViewById(R.id.mySettings_switchPrivateNumber);
        switchKeepBlockedCallsLog = findViewById(R.id.mySettings_switchKeepBlockedCallsLog);
        switchKeepBlockedSMSLog = findViewById(R.id.mySettings_switchKeepBlockedSMSLog);

        switchCallsRow = findViewById(R.id.mySettings_switchCallsRow);
        switchSmsRow = findViewById(R.id.mySettings_switchSmsRow);
        switchPrivateNumberRow = findViewById(R.id.mySettings_switchPrivateNumberRow);
        switchKeepBlockedCallsLogRow = findViewById(R.id.mySettings_switchKeepBlockedCallsLogRow);
        switchKeepBlockedSMSLogRow = findViewById(R.id.mySettings_switchKeepBlockedSMSLogRow);
        removeAdRow = findViewById(R.id.mySettings_RemoveAdRow);

        // Turning calls on needs CALL_PHONE on API 23+; without it the permission is requested and
        // the enable completes in onRequestPermissionsResult. Turning off stores false and shows a
        // toast.
        switchCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //if Android API is Marshmallow Or Higher then run permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //dismiss snackbar if there is one
                        if (snackbar != null) {
                            if (snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        }

                        //Permission
                        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL_PHONE);

                            //disable the switch instantly, if there is no permission. it will b enabled onRequestPermissionsResult() method if u get permission.
                            switchCalls.setChecked(false);
                        } else {
                            //if there is permission
                            onOffEditor.putBoolean("calls", true);
                            onOffEditor.commit();
                        }
                    }
                    //if Android API is lower than Marshmallow then no permission through runtime
                    // is required the app will work requiring only those permissions declared in manifest
                    else {
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                    }
                } else {
                    onOffEditor.putBoolean("calls", false);
                    onOffEditor.commit();
                    Toast.makeText(mContext, R.string.calls_off, Toast.LENGTH_LONG).show();
                }
            }
        });
        // On API 19+ enabling SMS blocking needs this app to be the default SMS app and, on API
        // 23+, the three permissions tested by isPermissionForSMSModule; each missing piece is
        // obtained first and "sms" is stored true only once it is in place.
        switchSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //if Android API is Kitkat Or Higher then run follows //API 19
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        //if Android API is Marshmallow Or Higher then run follows //API 23
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            //dismiss snackbar if there is one
                            if (snackbar != null) {
                                if (snackbar.isShown()) {
                                    snackbar.dismiss();
                                }
                            }
                        }

                        //check default sms app
                        final String myPackageName = getPackageName();
                        // getDefaultSmsPackage is API 19, which is why this sits inside the KitKat
                        // check. Example: if another app is default, the switch is reset, which
                        // re-enters this listener's off branch (stores false, shows the off
                        // toast), and then the dialog offers the change.
                        if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()))) {
                            switchSMS.setChecked(false);

                            //show alert dialog box for allowing to change default sms app
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(R.string.default_sms_alert_title);
                            builder.setMessage(R.string.default_sms_alert_body);
                            builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                                @SuppressLint("InlinedApi")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_CHANGE_DEFAULT asks the system to make the named
                                    // package the default SMS app; the answer returns to
                                    // onActivityResult under
                                    // FOR_RESULT_INTENT_DEFAULT_SMS_FOR_SWITCH.
                                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                                    startActivityForResult(intent, FOR_RESULT_INTENT_DEFAULT_SMS_FOR_SWITCH);
                                }
                            });
                            // Cancelling leaves the switch off and "sms" false, as the reset above
                            // already stored.
                            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //User clicked cancel so do nothing
                                }
                            });
                            builder.show();

                        }
                        //if already default sms app do follows
                        else {
                            //Run this permission code only if API is Marshmallow Or Higher
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                //if SMS Module has no permission than ask for permission
                                if (!isPermissionForSMSModule()) {
                                    // The switch stays checked while the request is open;
                                    // onRequestPermissionsResult either stores true or stores
                                    // false and unchecks it.
                                    requestPermissionForSMSModule(PERMISSION_SMS_MODULE);
                                }
                                //else if it has permission then this part should run
                                else {
                                    onOffEditor.putBoolean("sms", true);
                                    onOffEditor.commit();
                                    Toast.makeText(mContext, R.string.sms_on, Toast.LENGTH_LONG).show();
                                }
                            }
                            //if api is lower than marsh mallow
                            else {
                                onOffEditor.putBoolean("sms", true);
                                onOffEditor.commit();
                                Toast.makeText(mContext, R.string.sms_on, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    //API is lower than Kitkat then user can just change the SMS preference to true without any question
                    else {
                        onOffEditor.putBoolean("sms", true);
                        onOffEditor.commit();
                        Toast.makeText(mContext, R.string.sms_on, Toast.LENGTH_LONG).show();
                    }
                } else {
                    onOffEditor.putBoolean("sms", false);
                    onOffEditor.commit();
                    Toast.makeText(mContext, R.string.sms_off, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Needs no permission: it only stores the flag, dismissing any pending permission snackbar
        // on API 23+ when switched on.
        switchPrivateNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //if Android API is Marshmallow Or Higher then run permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //dismiss snackbar if there is one
                        if (snackbar != null) {
                            if (snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        }
                    }
                    onOffEditor.putBoolean("block_private_calls", true);
                    onOffEditor.commit();
                } else {
                    onOffEditor.putBoolean("block_private_calls", false);
                    onOffEditor.commit();
                }
            }
        });

        // Row clicks invert the switch so the same listener logic runs whether the user taps the
        // row or the switch itself.
        switchCallsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchCalls.isChecked()) {
                    switchCalls.setChecked(false);
                } else {
                    switchCalls.setChecked(true);
                }
            }
        });
        switchSmsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchSMS.isChecked()) {
                    switchSMS.setChecked(false);
                } else {
                    switchSMS.setChecked(true);
                }
            }
        });
        switchPrivateNumberRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchPrivateNumber.isChecked()) {
                    switchPrivateNumber.setChecked(false);
                } else {
                    switchPrivateNumber.setChecked(true);
                }
            }
        });

        /**
         * if it is free(calls blocker) app then a prompt box with buy pro message should be shown
         * else it is pro(calls blocker pro) app then follow the one
         */
        if (this.getPackageName().equals("com.lorroria.android.eb")) {
            switchKeepBlockedCallsLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Forcing the switch back on keeps it on whatever the user did; nothing is
                    // stored under this package id.
                    switchKeepBlockedCallsLog.setChecked(true);
                    buyProDialog();
                }
            });
            switchKeepBlockedCallsLogRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchKeepBlockedCallsLog.setChecked(true);
                    buyProDialog();
                }
            });
            switchKeepBlockedSMSLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchKeepBlockedSMSLog.setChecked(true);
                    buyProDialog();
                }
            });
            switchKeepBlockedSMSLogRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchKeepBlockedSMSLog.setChecked(true);
                    buyProDialog();
                }
            });

            // The row opens the store listing of the second package id through a market: URI.
            removeAdRow.setVisibility(View.VISIBLE);
            removeAdRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent proIntent = new Intent(Intent.ACTION_VIEW);
                    proIntent.setData(Uri.parse("market://details?id=com.lorroria.android.ebp"));
                    startActivity(proIntent);
                }
            });


        } else if (this.getPackageName().equals("com.lorroria.android.ebp")) {

            // Both log flags default to true when never stored, so they show on at first. These
            // setChecked calls run before the listeners below are attached, so they do not write
            // back.
            if (onOff.getBoolean("keep_blocked_calls_log", true)) {
                switchKeepBlockedCallsLog.setChecked(true);
            } else {
                switchKeepBlockedCallsLog.setChecked(false);
            }

            if (onOff.getBoolean("keep_blocked_sms_log", true)) {
                switchKeepBlockedSMSLog.setChecked(true);
            } else {
                switchKeepBlockedSMSLog.setChecked(false);
            }

            // Stores the switch state directly; no permission or dialog is involved for log
            // keeping.
            switchKeepBlockedCallsLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        onOffEditor.putBoolean("keep_blocked_calls_log", true);
                        onOffEditor.commit();
                    } else {
                        onOffEditor.putBoolean("keep_blocked_calls_log", false);
                        onOffEditor.commit();
                    }
                }
            });
            switchKeepBlockedCallsLogRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (switchKeepBlockedCallsLog.isChecked()) {
                        switchKeepBlockedCallsLog.setChecked(false);
                    } else {
                        switchKeepBlockedCallsLog.setChecked(true);
                    }
                }
            });

            switchKeepBlockedSMSLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        onOffEditor.putBoolean("keep_blocked_sms_log", true);
                        onOffEditor.commit();
                    } else {
                        onOffEditor.putBoolean("keep_blocked_sms_log", false);
                        onOffEditor.commit();
                    }
                }
            });
            switchKeepBlockedSMSLogRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (switchKeepBlockedSMSLog.isChecked()) {
                        switchKeepBlockedSMSLog.setChecked(false);
                    } else {
                        switchKeepBlockedSMSLog.setChecked(true);
                    }
                }
            });

        }

    }

    /**
     * Runs after onCreate and again when returning from system settings or the default-SMS prompt,
     * so it reconciles the switches with anything changed outside the app.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /** ------------------------- SWITCH CALLS AND SWITCH SMS ------------------------- */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //if there is permission
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                if (onOff.getBoolean("calls", false)) {
                    switchCalls.setChecked(true);
                } else {
                    switchCalls.setChecked(false);
                }
            }
            //if permissions have been revoked
            else {
                // Permission revoked in system settings: "calls" is cleared so the flag never
                // claims blocking without CALL_PHONE. Unchecking an on switch also fires the
                // listener's off branch and its toast.
                switchCalls.setChecked(false);
                onOffEditor.putBoolean("calls", false);
                onOffEditor.commit();
            }
        } else if (onOff.getBoolean("calls", false)) {
            switchCalls.setChecked(true);
        } else {
            switchCalls.setChecked(false);
            onOffEditor.putBoolean("calls", false);
            onOffEditor.commit();
        }

        // Only a stored true needs checking; a stored false simply unchecks the switch.
        if (onOff.getBoolean("sms", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //if this app is no longer the default sms app
                if (!this.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(mContext))) {
                    onOffEditor.putBoolean("sms", false);
                    onOffEditor.commit();
                    switchSMS.setChecked(false);
                }
                //if api is marshmellow or higher
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //if sms module has no permission than ask for permission
                    if (!(isPermissionForSMSModule())) {
                        // Missing permissions trigger a fresh request; the switch is not changed
                        // here and onRequestPermissionsResult sets it either way.
                        requestPermissionForSMSModule(PERMISSION_SMS_MODULE);
                    }
                    //if sms has permission then let the switch on
                    else {
                        switchSMS.setChecked(true);
                    }
                } else {
                    switchSMS.setChecked(true);
                }
            } else {
                switchSMS.setChecked(true);
            }
        } else {
            switchSMS.setChecked(false);
        }

        // Private-number blocking defaults to on when never stored; if the switch changes state
        // here, its listener writes the value back.
        if (onOff.getBoolean("block_private_calls", true)) {
            switchPrivateNumber.setChecked(true);
        } else {
            switchPrivateNumber.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the default-SMS prompt enables SMS; any other result leaves the
        // switch off as the listener left it. setChecked(true) re-enters the SMS listener, which
        // now finds the app default and, on API 23+, requests any missing permissions or stores
        // true and toasts again.
        if (requestCode == FOR_RESULT_INTENT_DEFAULT_SMS_FOR_SWITCH) {
            if (resultCode == Activity.RESULT_OK) {
                onOffEditor.putBoolean("sms", true);
                onOffEditor.commit();
                Toast.makeText(mContext, R.string.sms_on, Toast.LENGTH_LONG).show();
                switchSMS.setChecked(true);
            }
        }
    }

    /**
     * Increments a counter kept in its own preferences file and returns the new value; a missing
     * key reads as 0, so the first call returns 1 and each call adds exactly one.
     */
    @SuppressLint("ApplySharedPref")
    protected int appUsedCount() {
        SharedPreferences appUsedCountPreferences = getSharedPreferences("appUsedCountPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor appUseEditor = appUsedCountPreferences.edit();

        int count = appUsedCountPreferences.getInt("appUsedCount", 0);
        appUseEditor.putInt("appUsedCount", ++count);
        appUseEditor.commit();
        return count;
    }

    /**
     * checkSelfPermission exists only from API 23, so the callers here call this only behind an M
     * check; it returns true only when all three permissions are granted.
     */
    @SuppressLint("NewApi")
    public boolean isPermissionForSMSModule() {
        if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The array order fixes the grantResults indexes read in onRequestPermissionsResult: 0
     * READ_SMS, 1 CALL_PHONE, 2 WRITE_CONTACTS.
     */
    @SuppressLint("NewApi")
    public void requestPermissionForSMSModule(int requestCode) {
        requestPermissions(new String[]
                {
                        Manifest.permission.READ_SMS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_CONTACTS
                }, requestCode);
    }

    // This method is invoked right after user access the permission dialog so we can
    // find out  wether the user has granted the requested permission or not
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, falls into the denied
        // branches.
        switch (requestCode) {
            case PERMISSION_CALL_PHONE:
                // Granting stores "calls" true and checks the switch; the listener then runs
                // again, sees the grant and commits true a second time.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    switchCalls.setChecked(true);
                    Toast.makeText(mContext, R.string.calls_on, Toast.LENGTH_LONG).show();

                } else {
                    // An indefinite snackbar stays until a switch listener dismisses it; its
                    // action opens this app's details page in system settings, where permissions
                    // can be granted by hand.
                    snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.requires_permission), Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_Settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                }
                break;

            case PERMISSION_SMS_MODULE:
                // All three must be granted, read by index in the order
                // requestPermissionForSMSModule built the request.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                    onOffEditor.putBoolean("sms", true);
                    onOffEditor.commit();
                    switchSMS.setChecked(true);
                    Toast.makeText(mContext, R.string.sms_on, Toast.LENGTH_LONG).show();
                } else {
                    // Denial stores false before unchecking; if the switch was on, unchecking also
                    // runs the listener's off branch, which stores false again and shows the off
                    // toast.
                    onOffEditor.putBoolean("sms", false);
                    onOffEditor.commit();
                    switchSMS.setChecked(false);
                    Toast.makeText(mContext, R.string.sms_off, Toast.LENGTH_LONG).show();
                    snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.requires_permission), Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_Settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                }
                break;
        }
    }

    /**
     * Used only under the first package id; the positive button opens the store listing of the
     * second package id through a market: URI, and the negative button just cancels the dialog.
     */
    private void buyProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_buy_pro);
        builder.setMessage(R.string.preference_buy_pro_message);
        builder.setIcon(R.drawable.buy_pro_dialog);

        builder.setPositiveButton(R.string.dialog_buy_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent proIntent = new Intent(Intent.ACTION_VIEW);
                proIntent.setData(Uri.parse("market://details?id=com.lorroria.android.ebp"));
                startActivity(proIntent);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        builder.show();
    }
}
