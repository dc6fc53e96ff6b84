/*
 * Launcher activity that creates the notification channel each time it is created, then wires five
 * buttons so that each one opens a single screen. The SMS manager button is the only one that uses
 * startActivityForResult. Home defines no onActivityResult, so no result ever comes back here.
 */
package com.lorroria.android.ebp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorroria.android.ebp.blacklist.BlackList;
import com.lorroria.android.ebp.notification.MyNotificationChannel;

/**
 * The launcher screen: one button for each part of the app. MySmsManager is started for a result,
 * so it can see that Home called it and show its back arrow.
 */
public class Home extends Activity {
    /**
     * The value just has to be 0 or more, because a negative request code makes
     * startActivityForResult act like plain startActivity and record no caller.
     */
    private static final int FOR_RESULT_INTENT_MYSMSMANAGER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // This runs on every onCreate, including after a rotation, and always before a button can
        // open a screen that may post notifications.
        new MyNotificationChannel(this).createChannel();

        findViewById(R.id.btnHomeSmsManager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Home.this, MySmsManager.class), FOR_RESULT_INTENT_MYSMSMANAGER);
            }
        });
        findViewById(R.id.btnHomeBlackList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, BlackList.class));
            }
        });
        findViewById(R.id.btnHomeBlockedCalls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, BlockedCalls.class));
            }
        });
        findViewById(R.id.btnHomeBlockedSMS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, BlockedSMS.class));
            }
        });
        findViewById(R.id.btnHomeSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, MySettings.class));
            }
        });
    }
}
