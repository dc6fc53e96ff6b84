/*
 * Lists up to the 50 newest inbox SMS messages with sender, relative age and body, and hands the
 * tapped sender to BlackListNewItem as a prefilled new entry. Each message's address is looked up
 * in the contacts PhoneLookup table, one query per message, to show a contact name when one
 * matches. onCreate fills the data array once, copies three of its columns into the map list bound
 * by SimpleAdapter, and reuses the recent-call screen layout with an SMS row layout.
 */
package com.lorroria.android.ebp;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BlackListRecentSMSList extends ListActivity {
    private SimpleAdapter sa;
    final String[] projection = new String[] { "address",
            "date", "body" };
    String strOrder = "date DESC LIMIT 50";
    /**
     * Columns per row: 0 shown sender (contact name or address), 1 relative age, 2 body, 3 raw
     * address, 4 name passed to the form (contact name or unknown-SMS text).
     */
    String[][] data = null;
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    String timeBefore = "";
    long timeDifference;
    long diffSeconds;
    int dataRow = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list_recent_call);
        
        Uri uriSms = Uri.parse("content://sms/inbox");
        Cursor c = getContentResolver().query(uriSms, projection, null, null, strOrder);
        int cRow = c.getCount();
        if (cRow > 0){
            data = new String[cRow][5];
            while(c.moveToNext()){
                // Same relative-age rule as the call list: seconds below 60, then minutes below
                // 60, hours below 24, then the yesterday text for exactly one whole day, else N
                // days.
                timeDifference = new Date().getTime() - c.getLong(1);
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
                // The address is URI-encoded before being appended, so characters such as + stay
                // intact in the lookup path.
                Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(c.getString(0)));
                Cursor cName = getContentResolver().query(phoneUri,
                        new String[] { "display_name" }, null, null, null);
                if (cName.moveToNext()) {
                    data[dataRow][0] = cName.getString(0);
                    data[dataRow][4] = cName.getString(0);
                }else{
                    // With no contact match the row shows the raw address and the form gets the
                    // unknown-SMS text as name.
                    data[dataRow][0] = c.getString(0);
                    data[dataRow][4] = getResources().getString(R.string.unknown_sms);
                }
                cName.close();
                data[dataRow][1] = timeBefore; // the time of how many ago the message received
                data[dataRow][2] = c.getString(2); // the body
                data[dataRow][3] = c.getString(0); // the Phone number
                dataRow++;
            }
            for(int i=0; i < data.length; i++){
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("number", data[i][0]);
                item.put("timebefore", data[i][1]);
                item.put("content", data[i][2]);
                list.add(item);
            }
        }
        c.close();
        
        sa = new SimpleAdapter(this, list, R.layout.black_list_recent_sms_row, new String[] {"number", "timebefore", "content"}, new int[] { R.id.recent_sms_number, R.id.recent_sms_duration, R.id.sms_content });
        setListAdapter(sa);
        setTitle(R.string.recent_sms);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, BlackListNewItem.class);
        i.putExtra("Status", false);
        // id equals position for SimpleAdapter; the raw address, not the shown sender text,
        // becomes the number.
        i.putExtra("ContactNumber", data[(int) id][3]);
        i.putExtra("ContactName", data[(int) id][4]);
        startActivity(i);
        finish();
    }

}
