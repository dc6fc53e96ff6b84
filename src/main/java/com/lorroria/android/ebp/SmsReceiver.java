/*
 * Handles an incoming SMS broadcast by joining the bodies of all its PDUs and taking the sender,
 * service centre and sent time from them. It then either stores the message in the SMS inbox and
 * shows a notification, or blocks it. Blocking is considered only when the "sms" flag in the
 * "onoff" preferences is on. The sender is then matched against the DBAdapter block list, and when
 * "block_private_calls" is on (the default) withheld or placeholder senders count as private. A
 * blocked message aborts the ordered broadcast and may be written to the blocked log instead of
 * the inbox, while an exception during the block check delivers it normally.
 */
package com.lorroria.android.ebp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.lorroria.android.ebp.helpers.DBAdapter;
import com.lorroria.android.ebp.notification.MyNotificationController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {
    // For Block SMS
    private DBAdapter mDbHelper;
    /**
     * Flags set while handling the message and read at the end to choose between blocking and
     * delivery; blockPrivate also makes blockSMS log the sender as a private number.
     */
    boolean blockedNumber = false;
    boolean blockPrivate = false;
    // Preferences
    private static SharedPreferences onOff;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get Preference
        onOff = context.getSharedPreferences("onoff", Context.MODE_PRIVATE);

        try {
            // Get the SMS message.
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            String msg_from = "";
            String msg_body = "";
            String service_center = "";
            long timeMilis = 0;
            long dateMilis = 0;
            if (bundle != null) {
                // Retrieve the SMS message received.
                Object[] pdus = (Object[]) bundle.get("pdus");
                // A long SMS arrives as several PDUs. Bodies are joined in order ("Hel" + "lo"
                // gives "Hello"), while sender, service centre and timestamps are overwritten per
                // PDU, so the last PDU's values are kept.
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    try {
                        msg_body += msgs[i].getMessageBody();
                    } catch (Exception exceptionHandler) {
                    }
                    try {
                        msg_from = msgs[i].getOriginatingAddress();
                        // A message without a sender is judged by the private-sender rules below.
                        if (msg_from == null) {
                            msg_from = "";
                        }
                    } catch (Exception ex) {
                        try {
                            // If reading the sender throws, the message is treated as coming from
                            // a private sender when that preference is on.
                            if (onOff.getBoolean("block_private_calls", true)) {
                                blockPrivate = true;
                                blockedNumber = true;
                            }
                        } catch (Exception exceptionHandler) {

                        }
                    }
                    try {
                        service_center = msgs[i].getServiceCenterAddress();
                    } catch (Exception exceptionHandler) {

                    }

                    try {
                        timeMilis = msgs[i].getTimestampMillis();
                    } catch (Exception exceptionHandler) {

                    }

                    try {
                        // Receive time comes from the device clock, separate from the sender's
                        // timestamp in timeMilis; insertContentSms stores them as DATE and
                        // DATE_SENT.
                        dateMilis = (new Date()).getTime();
                    } catch (Exception exceptionHandler) {

                    }
                }

                // Blocking stays off unless "sms" has been set to true.
                if (onOff.getBoolean("sms", false)) {

                    try {
                        mDbHelper = new DBAdapter(context);
                        mDbHelper.open();
                        Cursor blockList = mDbHelper.fetchAllNumbers();
                        boolean dialNumber = true;
                        // isReallyDialable accepts only digits, +, * and #. A sender like
                        // "+15551234" is compared as a phone number, while an alphanumeric sender
                        // such as "BANK" falls through to a case-insensitive text match.
                        for (int i = 0; i < msg_from.length(); i++) {
                            if (!PhoneNumberUtils
                                    .isReallyDialable(msg_from.charAt(i))) {
                                dialNumber = false;
                                break;
                            }
                        }
                        String blockedName = "";
                        if (dialNumber) {

                            while (blockList.moveToNext()) {
                                // PhoneNumberUtils.compare tolerates formatting differences
                                // between the stored entry and the sender; the first match wins,
                                // and its stored form is what gets logged.
                                if (PhoneNumberUtils.compare(msg_from, blockList.getString(0))) {
                                    blockedNumber = true;
                                    blockedName = blockList.getString(0);
                                    break;
                                }
                            }

                        } else {

                            while (blockList.moveToNext()) {
                                if (msg_from.equalsIgnoreCase(blockList.getString(0))) {
                                    blockedNumber = true;
                                    blockedName = blockList.getString(0);
                                    break;
                                }
                            }

                        }
                        blockList.close();
                        mDbHelper.close();

                        // The private-sender rules apply only when no block-list entry matched.
                        if (!blockedNumber) {
                            if (onOff.getBoolean("block_private_calls", true)) {
                                try {
                                    int tmp = 0;
                                    try {
                                        // tmp stays 0 whenever the sender is not a plain int: a
                                        // 12-digit number overflows and throws, so only a negative
                                        // value such as "-2" trips the first test. The other tests
                                        // catch empty senders and common withheld-caller labels,
                                        // case-insensitively.
                                        tmp = Integer.parseInt(msg_from);
                                    } catch (NumberFormatException ex) {
                                        // Number Contains letters;
                                    }
                                    if (tmp < 0 || msg_from.length() < 1
                                            || msg_from.equalsIgnoreCase("")
                                            || msg_from
                                            .equalsIgnoreCase("Unknown")
                                            || msg_from
                                            .equalsIgnoreCase("Private")
                                            || msg_from
                                            .equalsIgnoreCase("Payphone")
                                            || msg_from
                                            .equalsIgnoreCase("Unknown call")
                                            || msg_from
                                            .equalsIgnoreCase("Unknown number")
                                            || msg_from
                                            .equalsIgnoreCase("Private call")
                                            || msg_from
                                            .equalsIgnoreCase("Private number")) {
                                        blockPrivate = true;
                                        blockedNumber = true;
                                    }
                                } catch (Exception exceptionHandler) {

                                }

                            }
                        }
                        if (blockedNumber) {
                            // blockPrivate decides whether the log shows the private-number label
                            // or the matched block-list entry.
                            if (blockPrivate) {
                                blockSMS(context, blockedName,
                                        timeMilis, msg_body, true);
                            } else {
                                blockSMS(context, blockedName,
                                        timeMilis, msg_body, false);
                            }
                        } else {
                            // Not blocked: the message is stored in the inbox and the user is
                            // notified of the sender.
                            insertContentSms(context, msg_body, msg_from, service_center, timeMilis, dateMilis);
                            MyNotificationController mnc = new MyNotificationController();
                            mnc.showNotification(context, msg_from);
                        }

                    } catch (Exception ex) {
                        // Any exception while checking the block list delivers the message as if
                        // blocking were off.
                        insertContentSms(context, msg_body, msg_from, service_center, timeMilis, dateMilis);
                        MyNotificationController mnc = new MyNotificationController();
                        mnc.showNotification(context, msg_from);
                    }


                } else {
                    insertContentSms(context, msg_body, msg_from, service_center, timeMilis, dateMilis);
                    MyNotificationController mnc = new MyNotificationController();
                    mnc.showNotification(context, msg_from);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Writes the message to the system SMS provider as an inbox row with status none, storing the
     * PDU timestamp as DATE_SENT and the local receive time as DATE. Writing to this provider
     * generally requires the app to be the default SMS app.
     */
    @SuppressLint("InlinedApi")
    public void insertContentSms(final Context context, final String message, final String from, String center, long dateSentTime, long currenttime) {

        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.Inbox.BODY, message);
        values.put(Telephony.Sms.Inbox.ADDRESS, from);
        values.put(Telephony.Sms.Inbox.SERVICE_CENTER, center);
        values.put(Telephony.Sms.Inbox.DATE_SENT, dateSentTime);
        values.put(Telephony.Sms.Inbox.DATE, currenttime);
        values.put(Telephony.Sms.Inbox.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put(Telephony.Sms.Inbox.STATUS, Telephony.Sms.STATUS_NONE);
        context.getContentResolver().insert(Uri.parse("content://sms/"), values);
    }

    private void blockSMS(Context context, String phoneNumber, long timeInMillis,
                          String msg, boolean privateMode) {
        try {
            // abortBroadcast keeps lower-priority receivers of the ordered SMS broadcast from
            // getting the message. The mDbHelper created in onReceive, closed after the block-list
            // read, is reopened here.
            this.abortBroadcast();
            mDbHelper.open();
            String name = "";
            Cursor callerName = null;
            try {
                // The caller's name is looked up from the matched block-list value; a missing row
                // or an exception leaves it empty.
                callerName = mDbHelper.fetchCallerName(phoneNumber);
                if (callerName.moveToNext()) {
                    name = callerName.getString(0);
                }
            } catch (Exception ex) {
                // NULL NAME
            } finally {
                if (callerName != null) {
                    callerName.close();
                }
            }
            // Private senders are logged under the private_number string with no name, in place of
            // whatever entry matched.
            if (privateMode) {
                phoneNumber = context.getResources().getString(
                        R.string.private_number);
                name = "";
            }
            // Date and time are formatted from the sender timestamp in the default locale and time
            // zone: day, short month and four-digit year, then a 12-hour clock with an AM/PM
            // marker.
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy");
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
            String date = sdfDate.format(timeInMillis);
            String time = sdfTime.format(timeInMillis);
            // The log entry is written only while "keep_blocked_sms_log" is on, which is the
            // default; either way the message never reaches the inbox.
            if (onOff.getBoolean("keep_blocked_sms_log", true)) {
                // Icon resource id stored with the log entry
                mDbHelper.insertBlockedLog("2130837510", phoneNumber, name, date, time, msg);
            }
            mDbHelper.close();

        } catch (Exception ex) {
            // do nothing
        }

    }
}
