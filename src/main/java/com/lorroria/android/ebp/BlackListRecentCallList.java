/*
 * Lists up to the 50 newest call-log entries with number, call direction, contact name and a
 * relative age, and hands the tapped one to BlackListNewItem as a prefilled new entry. onCreate
 * reads the cursor once into the data array, one row per call, then copies it into the map list
 * that SimpleAdapter binds to the row layout. The scratch fields hold each row's values while the
 * loop fills data. A tap starts the form with plain startActivity and then closes this screen.
 */
package com.lorroria.android.ebp;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BlackListRecentCallList extends ListActivity {
    private SimpleAdapter sa;
    final String[] projection = new String[] { CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE };
    /**
     * Appending LIMIT to the sort order caps the query at the 50 most recent calls.
     */
    String strOrder = CallLog.Calls.DATE + " DESC LIMIT 50";
    /**
     * Columns per row: 0 number, 1 call type label, 2 name, 3 relative age; the row index equals
     * the list position.
     */
    String[][] data = null;
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    String timeBefore = ""; // the variable to store finally time [in seconds, minutes or hours] of how many ago the call received
    long timeDifference;
    int type;
    long diffSeconds;
    String callType = "";
    String name = "";
    int dataRow = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list_recent_call);

        Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, strOrder);
        int cRow = c.getCount();
        if (cRow > 0){
            data = new String[cRow][4];
            while(c.moveToNext()){
                // Age in ms from the call's DATE to now, shown in the first unit that stays under
                // its limit: 90,000 ms is 90 s, so 1 minute; 108,000,000 ms is 30 hours, so
                // diffDays 1 and the yesterday text; 50 hours gives 2 days.
                timeDifference = new Date().getTime() - c.getLong(3);
                diffSeconds = timeDifference / 1000;
                if (diffSeconds < 60){
                    timeBefore = new StringBuilder()
                        .append(diffSeconds).append(" ")
                        .append(getResources().getString(R.string.time_seconds_ago)).toString();
                }else{
                    long diffMinutes = timeDifference / (60 * 1000);
                    if (diffMinutes < 60){
                        timeBefore = new StringBuilder()
                            .append(diffMinutes).append(" ")
                            .append(getResources().getString(R.string.time_minutes_ago)).toString();
                    }else{
                        long diffHours = timeDifference / (60 * 60 * 1000); 
                        if(diffHours < 24){
                            timeBefore = new StringBuilder()
                            .append(diffHours).append(" ")
                            .append(getResources().getString(R.string.time_hours_ago)).toString();
                        }else{
                            long diffDays = timeDifference / (60 * 60 * 1000 * 24);
                            if(diffDays == 1){
                                timeBefore = getResources().getString(R.string.time_yesterday);
                            }else{
                                timeBefore = new StringBuilder()
                                    .append(diffDays).append(" ")
                                    .append(getResources().getString(R.string.time_days_ago)).toString();
                            }
                        }
                    }
                }
                // Any type other than incoming or outgoing is labelled missed.
                type = c.getInt(2);
                if (type == CallLog.Calls.INCOMING_TYPE) {
                    callType = getResources().getString(R.string.call_type_incoming_call);
                } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                    callType = getResources().getString(R.string.call_type_outgoing_call);
                } else {
                    callType = getResources().getString(R.string.call_type_missed_call);
                }
                // Calls with no cached name show the unknown-call text.
                if (c.getString(1) == null){
                    name = getResources().getString(R.string.unknown_call);
                }else{
                    name = c.getString(1); // the Contact name
                }
                data[dataRow][0] = c.getString(0); // the Phone number
                data[dataRow][1] = callType; // the call Type
                data[dataRow][2] = name; // the Contact name
                data[dataRow][3] = timeBefore; // the time of how many ago the call received
                dataRow++;
            }
            for(int i=0; i < data.length; i++){
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("number", data[i][0]);
                item.put("calltype", data[i][1]);
                item.put("name", data[i][2]);
                item.put("timebefore", data[i][3]);
                list.add(item);
            }
        }
        c.close();
        
        sa = new SimpleAdapter(this, list, R.layout.black_list_recent_call_row, new String[] {"number","calltype","name", "timebefore"}, new int[] { R.id.recent_call_number, R.id.recent_call_type, R.id.recent_call_name, R.id.recent_call_duration });
        setListAdapter(sa);
        setTitle(R.string.recent_calls);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, BlackListNewItem.class);
        i.putExtra("Status", false);
        // SimpleAdapter reports each item's position as its id, so id indexes data directly; the
        // raw number and name go to the form.
        i.putExtra("ContactName", data[(int) id][2]);
        i.putExtra("ContactNumber", data[(int) id][0]);
        startActivity(i);
        finish();
    }

}
