/*
 * Aborts incoming SMS broadcasts from numbers on the DBAdapter list, or from senders that look
 * withheld, and logs each blocked message. It acts only below KITKAT, and only when the "sms" flag
 * in "onoff" (default true) is on. onReceive joins the PDU bodies into messageBody and keeps the
 * timestamp and sender in fields. It then matches the sender by the same rules as
 * BlockIncomingCalls. blockSMS reads those fields and blockPrivate, so they must be set before it
 * runs.
 */
package com.lorroria.android.ebp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.lorroria.android.ebp.helpers.DBAdapter;

import java.text.SimpleDateFormat;

public class BlockReceivingSMS extends BroadcastReceiver {

  private String messageBody;
  private long timeStamp;
  /**
   * Once true, blockSMS logs the private_number string in place of the sender and leaves the name
   * blank.
   */
  boolean blockPrivate = false;
  private static SharedPreferences onOff;
  private Context ctx = null;

  private DBAdapter mDbHelper;

  private String incommingNumber = "";

  @Override
  public void onReceive(Context context, Intent intent) {
    ctx = context;

    // ON OFF STATUS
    onOff = ctx.getSharedPreferences("onoff", Context.MODE_PRIVATE);

    // From KITKAT on, this receiver does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      if (onOff.getBoolean("sms", true)) {
        try {
          Bundle myBundle = intent.getExtras();
          SmsMessage[] messages = null;

          if (myBundle != null) {
            Object[] pdus = (Object[]) myBundle.get("pdus");
            messageBody = "";

            // CONCATENATE THE PARTS OF A MULTIPART SMS
            for (int i = 0; i < pdus.length; i++) {
              messages = new SmsMessage[pdus.length];
              messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
              // Parts are appended in PDU order, so parts "Hel" and "lo" give "Hello".
              messageBody = messageBody + messages[i].getMessageBody().toString();
              // Overwritten per part, so the last part's timestamp is the one logged.
              timeStamp = messages[i].getTimestampMillis();

              try {
                incommingNumber = messages[i].getOriginatingAddress();
                // A message without a sender is judged by the withheld-sender rules below.
                if (incommingNumber == null) {
                  incommingNumber = "";
                }
              } catch (Exception e) {
                if (onOff.getBoolean("block_private_calls", true)) {
                  blockPrivate = true;

                  mDbHelper.open();
                  blockSMS("pvt");
                  mDbHelper.close();
                }
              }

            }

          }

          // Opened only after the message is parsed; matching and blockSMS both need it open.
          mDbHelper = new DBAdapter(ctx);
          mDbHelper.open();

          // ARE ALL THE CHARARCTER IN THIS NUMBER TRATED AS DIALBE CALLS?
          boolean isReallyDialable = true;
          // Same check as for calls: only digits, '+', '*' and '#' select the loose comparison
          // below.
          for (int index = 0; index < incommingNumber.length(); index++) {
            char currentCharacter = incommingNumber.charAt(index);
            if (PhoneNumberUtils.isReallyDialable(currentCharacter) == false) {
              isReallyDialable = false;
              break;
            }
          }

          Cursor c = mDbHelper.fetchAllNumbers();
          boolean blockSuccess = false;

          if (isReallyDialable) {
            while (c.moveToNext()) {
              // Loose comparison that ignores separators; the first matching entry is blocked and
              // the loop stops.
              if (PhoneNumberUtils.compare(incommingNumber, c.getString(0))) {
                blockSuccess = true;
                blockSMS(c.getString(0));
                break;
              }
            }


          } else {
            while (c.moveToNext()) {
              if (incommingNumber.equalsIgnoreCase(c.getString(0))) {
                blockSuccess = true;
                blockSMS(c.getString(0));
                break;
              }
            }

          }

          c.close();

          // Closed here, so the fallback below reopens it around blockSMS.
          mDbHelper.close();

          if (blockSuccess == false) {
            if (onOff.getBoolean("block_private_calls", true)) {

              int incomingNumberTestInt = 0;

              try {
                // A negative value counts as withheld. Text, or a number that overflows int,
                // leaves 0 and relies on the string tests.
                incomingNumberTestInt = Integer.parseInt(incommingNumber);
              } catch (NumberFormatException e) {
                incomingNumberTestInt = 0;
              }

              if (incomingNumberTestInt < 0
                  || incommingNumber.length() < 1
                  || incommingNumber.equalsIgnoreCase("")
                  || incommingNumber.equalsIgnoreCase("Unknown")
                  || incommingNumber.equalsIgnoreCase("Private")
                  || incommingNumber.equalsIgnoreCase("Payphone")
                  || incommingNumber.equalsIgnoreCase("Unknown call")
                  || incommingNumber.equalsIgnoreCase("Unknown number")
                  || incommingNumber.equalsIgnoreCase("Private call")
                  || incommingNumber.equalsIgnoreCase("Private number")) {

                // Must be set before blockSMS so the logged number is replaced.
                blockPrivate = true;

                mDbHelper.open();
                blockSMS("pvt");
                mDbHelper.close();
              }

            }
          }


        } catch (Exception ex) {
        }
        return;

      }
    }
  }


  /**
   * abortBroadcast runs first, so an ordered SMS broadcast stops even if the later lookup or
   * insert fails. It then finds the caller name for the list entry and inserts a log row when
   * keep_blocked_sms_log (default true) is on.
   */
  @SuppressLint("SimpleDateFormat")
  private void blockSMS(String number) {
    try {

      this.abortBroadcast();

      Cursor cursor = mDbHelper.fetchCallerName(number);
      String callerName = "";
      if (cursor.moveToNext()) {
        callerName = cursor.getString(0);
      }
      cursor.close();

      if (blockPrivate) {
        incommingNumber =
            ctx.getResources().getString(R.string.private_number);
        callerName = "";
      }

      SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
      SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");

      // Uses the message's own timestamp, not the current time as blockCalls does.
      String date = df.format(timeStamp);
      String time = df2.format(timeStamp);

      // INSERT INTO DATABASE
      if (onOff.getBoolean("keep_blocked_sms_log", true)) {
        mDbHelper
            .insertBlockedLog(
                "2130837510",
                incommingNumber,
                callerName,
                date,
                time,
                messageBody);

      }

    } catch (Exception e) {
    }
  }

}
