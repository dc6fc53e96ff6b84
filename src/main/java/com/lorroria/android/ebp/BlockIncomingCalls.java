/*
 * Hangs up incoming calls whose number matches an entry in the DBAdapter number list, or that look
 * withheld, and logs each one through blockCalls. onReceive acts only when the "calls" flag in the
 * "onoff" preferences is set. On the ringing state it gets the hidden endCall method by reflection
 * and matches the number. blockCalls then stores that number and a flag in the "hideBlockedCalls"
 * preferences. A later broadcast in another state sees the flag, deletes the matching call-log
 * rows and clears it, so the ringing broadcast must come first.
 */
package com.lorroria.android.ebp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.lorroria.android.ebp.helpers.DBAdapter;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BlockIncomingCalls extends BroadcastReceiver {

  /**
   * Editor over the "hideBlockedCalls" preferences, created in onReceive before blockCalls uses it
   * to store the number to hide and the flag.
   */
  SharedPreferences.Editor editor;
  /**
   * Reassigned on every broadcast; blockCalls reads keep_blocked_calls_log from it, so onReceive
   * must set it first.
   */
  private static SharedPreferences onOff;
  private Context ctx = null;

  /**
   * Opened in the ringing branch; blockCalls uses it for the caller-name lookup and the log
   * insert, so blockCalls may only run while it is open.
   */
  private DBAdapter mDbHelper;

  @Override
  @SuppressLint({"MissingPermission", "UnsafeProtectedBroadcastReceiver", "ApplySharedPref"})
  public void onReceive(final Context context, Intent intent) {
    ctx = context;

    // FOR HIDING CALLLOG WHEN BLOCKED
    SharedPreferences pref = ctx.getSharedPreferences("hideBlockedCalls", Context.MODE_PRIVATE);
    editor = pref.edit();

    // TURN ON OFF STATUS
    onOff = ctx.getSharedPreferences("onoff", Context.MODE_PRIVATE);

    if (onOff.getBoolean("calls", false)) {

      Cursor cursor = null;
      try {
        // DIRECT ACCESS
        TelephonyManager telephonyService = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getITelephony is a non-public method of the TelephonyManager class, so setAccessible is
        // needed before invoke. Any reflection failure falls to the outer catch, and then nothing
        // is blocked or hidden.
        Class c = Class.forName(telephonyService.getClass().getName());
        Method m = c.getDeclaredMethod("getITelephony");
        m.setAccessible(true);
        Object iTelephony = m.invoke(telephonyService); // Get the internal ITelephony object
        c = Class.forName(iTelephony.getClass().getName()); // Get its class
        m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method

        // INCOMING CALL
        if (intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {

          String incomingNumber = null;

          int blockSuccess = 0;

          // FIND INCOMING NUMBER
          try {
            // If reading the extra throws, the caller counts as withheld: the call is ended and
            // logged as private when block_private_calls (default true) is on.
            incomingNumber = intent.getExtras().getString("incoming_number");
          } catch (Exception e) {
            if (onOff.getBoolean("block_private_calls", true)) {
              m.invoke(iTelephony);
              blockCalls("pvt", null, true);
            }
          }

          // ARE ALL THE CHARARCTER IN THIS NUMBER TRATED AS DIALBE CALLS?
          boolean isReallyDialable = true;
          // PhoneNumberUtils.isReallyDialable accepts only digits, '+', '*' and '#'. So "+441234"
          // stays dialable, while "Private" fails at 'P' and is matched exactly below.
          for (int index = 0; index < incomingNumber.length(); index++) {
            char currentCharacter = incomingNumber.charAt(index);
            if (PhoneNumberUtils.isReallyDialable(currentCharacter) == false) {
              isReallyDialable = false;
              break;
            }
          }

          mDbHelper = new DBAdapter(ctx);
          mDbHelper.open();

          cursor = mDbHelper.fetchAllNumbers();

          // Dialable numbers use PhoneNumberUtils.compare, a loose match that ignores separators
          // such as spaces and dashes. Other numbers must equal a stored entry apart from letter
          // case.
          if (isReallyDialable) {
            while (cursor.moveToNext()) {
              if (PhoneNumberUtils.compare(incomingNumber, cursor.getString(0))) {

                // The call is ended before logging. The break stops at the first matching entry,
                // so each call gives at most one log row.
                m.invoke(iTelephony);

                blockSuccess = 1;
                blockCalls(cursor.getString(0), incomingNumber, false);

                break;
              }
            }
          } else {
            while (cursor.moveToNext()) {
              // NUMBERS WITH NON-DIALABLE CHARACTERS ARE MATCHED EXACTLY
              if (incomingNumber.equalsIgnoreCase(cursor.getString(0))) {

                m.invoke(iTelephony);

                blockSuccess = 1;
                blockCalls(cursor.getString(0), incomingNumber, false);

                break;
              }
            }

          }

          cursor.close();

          // The withheld-sender fallback runs only when no list entry matched.
          if (blockSuccess == 0) {
            if (onOff.getBoolean("block_private_calls", true)) {

              int incomingNumberTestInt = 0;

              try {
                // A negative parsed value counts as withheld, e.g. "-2". Non-numeric text, or a
                // number too long for an int such as "5550100123", throws and leaves 0, so this
                // test does not fire for it.
                incomingNumberTestInt = Integer.parseInt(incomingNumber);
              } catch (Exception e) {
              }

              if (incomingNumberTestInt < 0
                  || incomingNumber.length() < 1
                  || incomingNumber.equalsIgnoreCase("")
                  || incomingNumber.equalsIgnoreCase("Unknown")
                  || incomingNumber.equalsIgnoreCase("Private")
                  || incomingNumber.equalsIgnoreCase("Payphone")
                  || incomingNumber.equalsIgnoreCase("Unknown call")
                  || incomingNumber.equalsIgnoreCase("Unknown number")
                  || incomingNumber.equalsIgnoreCase("Private call")
                  || incomingNumber.equalsIgnoreCase("Private number")) {

                m.invoke(iTelephony);

                blockCalls("pvt", incomingNumber, true);
              }
            }
          }

          mDbHelper.close();

          // Returning here means the hide-call-log step never runs during the ringing broadcast
          // itself.
          return;

        }

        // CHECK IF HIDE CALL LOG IS ENABLED
        if (pref.getBoolean("hideBlockedCalls", false)) {
          // Pauses 1500 ms on the receiver thread before touching the call log.
          Thread.sleep(1500);

          String strNumber;
          try {
            // For private blocks blockCalls stored "", so the delete targets rows whose number is
            // empty.
            strNumber = pref.getString("incommingNumber", "0");
            ctx.getContentResolver().delete(
                CallLog.Calls.CONTENT_URI,
                "number = ?",
                new String[]{strNumber});
          } catch (Exception e) {
          }

          // Clearing the flag stops later non-ringing broadcasts from deleting again.
          editor.putBoolean("hideBlockedCalls", false);
          editor.putString("incommingNumber", "");
          editor.commit();
        }

      } catch (Exception ex1) {
      } finally {
        // A hang-up that throws skips the closes above, so they are made sure of here.
        if (cursor != null) {
          cursor.close();
        }
        if (mDbHelper != null) {
          mDbHelper.close();
        }
      }


    }


  }


  /**
   * Records one blocked call. It looks up the caller name for the matched list entry and stores
   * the number that the hide step will delete. It then inserts a log row stamped with the current
   * time when keep_blocked_calls_log (default true) is on. With blockPrivate, the logged number
   * becomes the private_number string and the name is blank. Every failure is swallowed.
   */
  @SuppressLint("SimpleDateFormat")
  private void blockCalls(String number, String incomingNoInput, boolean blockPrivate) {
    String callerName = "";
    String incommingNumber;

    try {
      // GET CALLER NAME
      Cursor cursor = null;
      try {
        // If the lookup fails or finds nothing, callerName stays "".
        cursor = mDbHelper.fetchCallerName(number);
        if (cursor.moveToNext()) {
          callerName = cursor.getString(0);
        }
      } catch (Exception ec) {
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }

      incommingNumber = number;
      if (blockPrivate) {
        incommingNumber = ctx.getResources().getString(R.string.private_number);
        callerName = "";
        editor.putString("incommingNumber", "");
      } else {
        editor.putString("incommingNumber", incomingNoInput);
      }

      editor.putBoolean("hideBlockedCalls", true);
      // commit writes synchronously, so the flag and number are on disk before this broadcast
      // returns and a later one can read them.
      editor.commit();

      Calendar today = Calendar.getInstance();
      // Day, abbreviated month and four-digit year, and 12-hour time with an AM/PM marker, both in
      // the default locale.
      SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
      SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");

      String date = df.format(today.getTime());
      String time = df2.format(today.getTime());
      String messageBody = "";

      // INSERT INTO DATABASE
      if (onOff.getBoolean("keep_blocked_calls_log", true)) {
        // The first argument is a fixed value; BlockReceivingSMS passes a different one for
        // blocked messages.
        mDbHelper.insertBlockedLog(
          "2130837508",
          incommingNumber,
          callerName,
          date,
          time,
          messageBody);
      }
    } catch (Exception eb) {
    }


  }
}
