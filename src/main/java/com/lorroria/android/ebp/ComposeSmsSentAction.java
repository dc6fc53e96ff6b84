package com.lorroria.android.ebp;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.lorroria.android.ebp.pintents.SmsDeliveredReceiver;
import com.lorroria.android.ebp.pintents.SmsSentReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ComposeSmsSentAction {
	@SuppressLint("InlinedApi")
	public void Sent(Context context, String address, String body, int seen) {
		// Register for SMS send action
		long timeStamp = new Date().getTime(); // Get current time in millis
        Random rand = new Random(); // Get random number for request code
        // Drawn from the whole int range, so two pending sends do not share a request code and
        // overwrite each other's extras. We do not need 0 and 1 here so dropping them.
        int randomNumber = rand.nextInt(Integer.MAX_VALUE - 1) + 2;
        // The extras identify this message in the sent and delivered receivers.
		Intent sentIntent = new Intent(context, SmsSentReceiver.class);
		sentIntent.putExtra("timeStamp", timeStamp);
		sentIntent.putExtra("randomNumber", randomNumber);
		PendingIntent sentPI = PendingIntent.getBroadcast(context, randomNumber, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ArrayList<PendingIntent> sPI = new ArrayList<PendingIntent>();
        sPI.add(0,sentPI);

		// Register for Delivery event
		Intent deliveredIntent = new Intent(context, SmsDeliveredReceiver.class);
		deliveredIntent.putExtra("timeStamp", timeStamp);
		deliveredIntent.putExtra("randomNumber", randomNumber);
		PendingIntent deliverPI = PendingIntent.getBroadcast(context, randomNumber, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ArrayList<PendingIntent> dPI = new ArrayList<PendingIntent>();
        dPI.add(0,deliverPI);
		
		// Initiate SMS sending
		SmsManager sms = SmsManager.getDefault();
        ArrayList<String> message = sms.divideMessage(body);
        sms.sendMultipartTextMessage(address, null, message, sPI, dPI);
	
		// Add to SMS database
		ContentValues values = new ContentValues();
		values.put("address", address); // phone number to send
		values.put("body", body); // message to send
		values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT); // sent message type
		values.put("date", timeStamp); // time the message was sent
		values.put("date_sent", -1); // not yet confirmed as sent
		values.put("error_code", randomNumber); // used to track the message in the receivers
		values.put("status", Telephony.Sms.STATUS_NONE); // message status, set to -1 as like as date_sent
		// Mark the message as seen or unseen depending on the caller.
        if(seen == 1) {
            values.put("seen", 1);
        } else if (seen == 0) {
            values.put("seen", 0);
        }
		
		// Insert the message into the SMS content provider.
		context.getContentResolver().insert(Uri.parse("content://sms/"), values);
	}
}
