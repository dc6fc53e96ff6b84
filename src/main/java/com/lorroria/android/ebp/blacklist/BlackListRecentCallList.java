/*
 * Lists the phone's most recent call-log entries, at most 250 and newest first, and lets the user
 * pick one to prefill a new BlackListNewItem entry. onCreate copies each cursor row into the data
 * array as number, call-type label, cached name and a relative age string, then copies those into
 * maps for a SimpleAdapter. onListItemClick reads back from data rather than from the adapter,
 * relying on both holding rows in cursor order. The activity finishes itself after launching the
 * form.
 */
package com.lorroria.android.ebp.blacklist;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorroria.android.ebp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BlackListRecentCallList extends ListActivity
{
    final String[] projection = new String[]
    {
            CallLog.Calls.NUMBER,
			CallLog.Calls.CACHED_NAME,
			CallLog.Calls.TYPE,
			CallLog.Calls.DATE
    };
	
	/**
	 * The LIMIT is appended to the sort-order string because the provider places that string into
	 * the SQL ORDER BY clause.
	 */
	String strOrder = CallLog.Calls.DATE + " DESC LIMIT 250";
	String[][] data = null;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	String timeBefore = "";
	long timeDifference;
	long diffSeconds;
	int type;
	String callType = "";
	String name = "";
	int dataRow = 0;
     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list_recent_call);
        
        try {         
           	Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, strOrder);
           	
           	int numberOfRows=0;
           	if (cursor!=null) {
           		numberOfRows = cursor.getCount();
           	}
           	
           	if (numberOfRows>0) {
           		// Each row holds four strings in this order: number, type label, name and relative
           		// age.
           		data = new String[numberOfRows][4];

                 
	            while (cursor.moveToNext()) {
	            	// Age comes from the current time minus the call date, with integer division
	            	// picking the unit; for example, 90,000 ms is 90 seconds, which is not under
	            	// 60, and 90,000 / 60,000 = 1, so the text is 1 followed by the minutes-ago
	            	// string.
	            	timeDifference = new Date().getTime() - cursor.getLong(3);
	            	diffSeconds = timeDifference / 1000;
	                if (diffSeconds < 60) {
	                	timeBefore = diffSeconds+ " " + getResources().getString(R.string.time_seconds_ago);
	                } else if (timeDifference / 60000 < 60) {
	                	timeBefore = (timeDifference / 60000) + " " + getResources().getString(R.string.time_minutes_ago);
	                } else if (timeDifference / 3600000 < 24) {
	                	timeBefore = (timeDifference / 3600000) + " " + getResources().getString(R.string.time_hours_ago);
	                } else {
	                	// Any age from 24 up to 47 hours divides to 1 day and shows the yesterday
	                	// string; for example, 30 hours is 108,000,000 / 86,400,000 = 1.
	                	if ((timeDifference / 86400000)==1) {
	                		timeBefore = getResources().getString(R.string.time_yesterday);
	                	} else {
	                		timeBefore = (timeDifference / 86400000) + " " + getResources().getString(R.string.time_days_ago);
	                	}
	                }
	                type = cursor.getInt(2);
	                if (type==CallLog.Calls.INCOMING_TYPE) {
	                	callType = getResources().getString(R.string.call_type_incoming_call);
	                } else if (type==CallLog.Calls.OUTGOING_TYPE) {
	                	callType = getResources().getString(R.string.call_type_outgoing_call);
	                } else {
	                	// Every type other than incoming or outgoing, not only missed calls, gets
	                	// the missed-call label.
	                	callType = getResources().getString(R.string.call_type_missed_call);
	                } 
	                
	                // A call with no cached contact name shows as blank instead of null.
	                if (cursor.getString(1)==null) {
	                	name = "";
	                } else {
	                	name = cursor.getString(1);
	                }
	            	
	                data[dataRow][0] = cursor.getString(0);
	                data[dataRow][1] = callType;
	                data[dataRow][2] = name;
	                data[dataRow][3] = timeBefore;
	                
	                // Rows are filled in cursor order, so data row i matches list position i.
	                dataRow++;
	                
	            }
	            
	            //To convert 2D array  into ArrayList
	            for (String[] eachRow : data) {
	            	HashMap<String, String> hashData = new HashMap<String, String>();
	            	hashData.put("number",eachRow[0]);
	            	hashData.put("calltype",eachRow[1]);
	            	hashData.put("name",eachRow[2]);
	            	hashData.put("timebefore",eachRow[3]);
	            	list.add(hashData);
	            }
           	}
            if (cursor != null) {
            	cursor.close();
            }
            
            SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.black_list_recent_call_row,
	            new String[] {"number","calltype","name", "timebefore"}, new int[] {
	            R.id.recent_call_number, R.id.recent_call_type, R.id.recent_call_name, R.id.recent_call_duration});
	            setListAdapter(adapter);
	            
	            setTitle(R.string.recent_calls);
        }catch (Exception e){
        	e.printStackTrace();
        }
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	Intent intent = new Intent(this,BlackListNewItem.class);
    	intent.putExtra("Status", false);
    	// For a SimpleAdapter the item id equals the position, so the id indexes data directly.
    	intent.putExtra("ContactName", data[(int)(id)][2]);
    	intent.putExtra("ContactNumber", data[(int)(id)][0]);
    	startActivity(intent);
    	
    	// Finishing here means Back from the form skips this list.
    	finish();
    }
}
