/*
 * Lists up to 50 of the newest messages from the SMS inbox and lets the user pick one to prefill a
 * new BlackListNewItem entry. For each message, onCreate builds a relative age string and looks up
 * the sender's contact display name. It stores a display label, age, body, raw sender address and
 * contact name in the data array. Only the first three of those go to the SimpleAdapter, while
 * onListItemClick reads the raw address and contact name back from data by position. The activity
 * finishes after launching the form.
 */
package com.lorroria.android.ebp.blacklist;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorroria.android.ebp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BlackListRecentSMSList extends ListActivity
{
    final String[] projection = new String[]
    {
    		"address",
			"date",
			"body"
    };
	
	/**
	 * The column is named by a plain string because the inbox URI has no public column constants,
	 * and LIMIT rides on the ORDER BY string.
	 */
	String strOrder = "date" + " DESC LIMIT 50";
	String[][] data = null;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	String timeBefore = "";
	long timeDifference;
	long diffSeconds;
	int dataRow = 0;
     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list_recent_call);
        
        Cursor cursor = null;
        try {         
        	// The inbox is reached through a raw content URI string rather than a framework
        	// constant.
        	Uri inboxURI = Uri.parse("content://sms/inbox");
        	
			cursor = this.getContentResolver().query(inboxURI, projection, null, null, strOrder);
           	int numberOfRows = 0;
           	if (cursor!=null) {
        	numberOfRows = cursor.getCount();
           	}
           	
           	if (numberOfRows>0) {
           		// Five columns: display label, age, body, raw sender address and contact name,
           		// which is blank when there is no match.
           		data = new String[numberOfRows][5];

	            while (cursor.moveToNext()) {
	            	// The age uses the same integer-division buckets as the call list; for
	            	// example, 259,200,000 ms / 86,400,000 = 3 gives 3 followed by the days-ago
	            	// string.
	            	timeDifference = new Date().getTime() - cursor.getLong(1);
	            	diffSeconds = timeDifference / 1000;
	                if (diffSeconds < 60) {
	                	timeBefore = diffSeconds+ " " + getResources().getString(R.string.time_seconds_ago);
	                } else if (timeDifference / 60000 < 60) {
	                	timeBefore = (timeDifference / 60000) + " " + getResources().getString(R.string.time_minutes_ago);
	                } else if (timeDifference / 3600000 < 24) {
	                	timeBefore = (timeDifference / 3600000) + " " + getResources().getString(R.string.time_hours_ago);
	                } else {
	                	if ((timeDifference / 86400000)==1) {
	                		timeBefore = getResources().getString(R.string.time_yesterday);
	                	} else {
	                		timeBefore = (timeDifference / 86400000) + " " + getResources().getString(R.string.time_days_ago);
	                	}
	                }
	                //To get contactName of the sender
					Cursor contact = getContentResolver().query(Uri.withAppendedPath(
				            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cursor.getString(0))),
				            new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME},
				            null, null, null);
					// PhoneLookup matches the encoded sender address against contacts, and only
					// the first match's display name is used.
					if (contact!=null) {
						if (contact.moveToNext()) {
							//Contact found: show its name and keep it as the contact name
							data[dataRow][0] = contact.getString(0);
							data[dataRow][4] = contact.getString(0);
						} else {
							//If contact not found, show the phone number
							data[dataRow][0] = cursor.getString(0);
							//and leave the contact name blank
							data[dataRow][4] = "";
						}
					}
					
					// The lookup cursor is closed on every pass, since one is opened per message.
					if (contact!=null) {
						contact.close();
					}
					//Add time since the SMS
					data[dataRow][1] = timeBefore;
					//Add SMS body
					data[dataRow][2] = cursor.getString(2);
					//Add original phone number
					data[dataRow][3] = cursor.getString(0);
	                dataRow++;
	            }
	            
	            //To convert 2D array  into ArrayList
	            for (String[] eachRow : data) {
	            	HashMap<String, String> hashData = new HashMap<String, String>();
	            	hashData.put("number",eachRow[0]);
	            	hashData.put("timebefore",eachRow[1]);
	            	hashData.put("content",eachRow[2]);
	            	list.add(hashData);
	            }
           	}
            if (cursor != null) {
            	cursor.close();
            	}
            
            SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.black_list_recent_sms_row,
	            new String[] {"number", "timebefore", "content"}, new int[] {
	            R.id.recent_sms_number, R.id.recent_sms_duration, R.id.sms_content});
	            setListAdapter(adapter);
	            
	            setTitle(R.string.recent_sms);
        }catch (Exception e){
        	e.printStackTrace();
        	// The inbox cursor is also closed when the loop throws partway through.
        	if (cursor != null) {
        		cursor.close();
        	}
        }
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	Intent intent = new Intent(this,BlackListNewItem.class);
    	intent.putExtra("Status", false);
    	// The raw address in column 3 is passed, not the label in column 0, which may hold a
    	// contact name instead of a number.
    	intent.putExtra("ContactNumber", data[(int)(id)][3]);
    	intent.putExtra("ContactName", data[(int)(id)][4]);
    	startActivity(intent);
    	
    	finish();
    }
}
