/*
 * Handles the result of sending an SMS and records it on the matching row in the SMS content
 * provider. RESULT_OK sets the status to pending. Each of the four listed error codes sets the
 * type and status to failed and shows a toast. The row is selected by date equal to the timeStamp
 * extra and error_code equal to the randomNumber extra, the same selection SmsDeliveredReceiver
 * uses. Result codes not listed leave the row alone.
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
import android.telephony.SmsManager;
import android.widget.Toast;

import com.lorroria.android.ebp.R;

public class SmsSentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		switch (getResultCode()) {
		// The row stays pending after a successful send, and a later delivery report can mark it
		// complete.
		case Activity.RESULT_OK:
			updateAsSent(context, intent);
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			updateAsFailed(context, intent);
			Toast.makeText(context, R.string.generic_failure,
					Toast.LENGTH_SHORT).show();
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			updateAsFailed(context, intent);
			Toast.makeText(context, R.string.no_service, Toast.LENGTH_SHORT)
					.show();
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			updateAsFailed(context, intent);
			Toast.makeText(context, R.string.radio_off, Toast.LENGTH_SHORT)
					.show();
			break;
		// A null PDU reuses the generic failure message.
		case SmsManager.RESULT_ERROR_NULL_PDU:
			updateAsFailed(context, intent);
			Toast.makeText(context, R.string.generic_failure,
					Toast.LENGTH_SHORT).show();
			break;
		}// switch
	}// onReceive

	@SuppressLint("InlinedApi")
	private void updateAsFailed(Context context, Intent intent) {
		// Update errors are swallowed, so onReceive still shows its toast.
		try {
			ContentValues cv = new ContentValues();
			// Both type and status are set, so the row reads as failed in either column.
			cv.put("type", Sms.MESSAGE_TYPE_FAILED);
			cv.put("status", Sms.STATUS_FAILED);
			context.getContentResolver().update(
					Uri.parse("content://sms/"),
					cv,
					"date="
							+ intent.getLongExtra("timeStamp", 0)
							+ " AND error_code="
							+ intent.getIntExtra("randomNumber", 0), null);
		} catch (Exception ex) {
		}
	}

	@SuppressLint("InlinedApi")
	private void updateAsSent(Context context, Intent intent) {
		try {
			ContentValues cv = new ContentValues();
			// Missing extras default to 0 and match only a row stored with date=0 and
			// error_code=0.
			cv.put("status", Sms.STATUS_PENDING);
			context.getContentResolver().update(
					Uri.parse("content://sms/"),
					cv,
					"date="
							+ intent.getLongExtra("timeStamp", 0)
							+ " AND error_code="
							+ intent.getIntExtra("randomNumber", 0), null);
		} catch (Exception ex) {
		}
	}
}// class SmsSentReceiver
