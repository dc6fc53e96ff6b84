/*
 * Handles SMS delivery reports. On RESULT_OK it marks the matching row in the SMS content provider
 * as complete, sets date_sent to the current time and shows a "delivered" toast. The row is chosen
 * by the timeStamp and randomNumber extras that the sender put on the intent.
 */
package com.lorroria.android.ebp.pintents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.widget.Toast;

import com.lorroria.android.ebp.R;

import java.util.Date;

public class SmsDeliveredReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other result code leaves the row untouched and shows nothing.
		if (getResultCode() == Activity.RESULT_OK) {
			updateAsDelivered(context, intent);
			Toast.makeText(context, R.string.delivered, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@SuppressLint("InlinedApi")
	private void updateAsDelivered(Context context, Intent intent) {
		// Errors from the provider update are swallowed, so the toast still shows.
		try {
			// If the extras are missing, both default to 0, and the selection becomes date=0 AND
			// error_code=0.
			ContentValues cv = new ContentValues();
			cv.put("status", Sms.STATUS_COMPLETE);
			// date_sent holds the time this report arrived, in epoch milliseconds.
			cv.put("date_sent", new Date().getTime());
			// the message is matched by its date and the random number kept in error_code
			context.getContentResolver().update(Uri.parse("content://sms/"), cv,
					"date=" + intent.getLongExtra("timeStamp", 0) + " AND error_code="
							+ intent.getIntExtra("randomNumber", 0), null);
		} catch (Exception ex) {
		}
	}// updateAsDelivered
}// class SmsDeliveredReceiver
