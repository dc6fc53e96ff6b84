/*
 * Lists the blocked text messages from the log, newest first, showing each one's number, name,
 * date, time and body, with a footer giving how many there are. The DBAdapter opened in onCreate
 * serves every query and change until onDestroy closes it. Deleting one message or clearing them
 * all, from either the options menu or the context menu, writes to the database and then calls
 * fillData and footerText so that the list and count agree with it. Tapping a row brings up the
 * context menu directly.
 */
package com.lorroria.android.ebp;

import android.app.ListActivity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.android.ebp.helpers.DBAdapter;

public class BlockedSMS extends ListActivity {
	
	private DBAdapter mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_sms);
		mDbHelper = new DBAdapter(this);
		// open has to run before fillData, since fillData queries at once, and the adapter is not
		// reopened later.
		mDbHelper.open();
		fillData();
        registerForContextMenu(getListView());
        setFontAll();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// onResume follows onCreate as well, so this shows the count on first display and
		// refreshes it each time the activity returns.
		footerText();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		mDbHelper.close();
	}
	
	private void footerText(){
		TextView footer_total_text = findViewById(R.id.blocked_sms_footer_total_text);
	    // countblockedSMS counts only message rows; with 4 messages and 6 calls logged, the footer
	    // reads 4.
	    footer_total_text.setText(getResources().getString(R.string.main_footer_blocked_sms) + ": " + mDbHelper.countblockedSMS());
	}
	
	public void setFontAll(){
		Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/sabatica.ttf");
		// The font helper is handed the window's root view, so it gets the full view tree rather
		// than only this layout.
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		SetCustomFont.setAppFont(mContainer, mFont);
	}
	
    private void fillData() {
        Cursor blockedSMSCursor = mDbHelper.fetchAllBlockedSMS();
        // Every call to fillData swaps in a new managed cursor, tied to this activity's lifecycle,
        // and releases the one it replaces.
        if (getListAdapter() != null) {
            Cursor previous = ((SimpleCursorAdapter) getListAdapter()).getCursor();
            stopManagingCursor(previous);
            previous.close();
        }
        startManagingCursor(blockedSMSCursor);

        // The five columns map by position onto the five row views. SMS_Body is in the list, and
        // fetchAllBlockedSMS includes it in its projection, which the adapter needs in order to
        // bind it.
        String[] from = new String[]{DBAdapter.KEY_BLK_NUMBER, DBAdapter.KEY_BLK_DATE, DBAdapter.KEY_BLK_NAME, DBAdapter.KEY_BLK_TIME, DBAdapter.KEY_BLK_SMS_BODY};
        int[] to = new int[]{R.id.blockedsms_number, R.id.blockedsms_date, R.id.blockedsms_name, R.id.blockedsms_time, R.id.blocked_sms}; 

        SimpleCursorAdapter blockedSMS = new SimpleCursorAdapter(this, R.layout.blocked_sms_row, blockedSMSCursor, from, to);
        
        setListAdapter(blockedSMS);
        
    }
    
    private void clearAll(){
    	// A false result means no message rows were deleted, which includes the case where the
    	// list was already empty.
    	if (mDbHelper.clearBlockedSMS()) {
    		Toast.makeText(this, getString(R.string.blocked_log_clear_all_successful), Toast.LENGTH_SHORT).show();
    	} else {
    		Toast.makeText(this, getString(R.string.blocked_log_clear_all_unsuccessful), Toast.LENGTH_SHORT).show();
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	super.onCreateOptionsMenu(menu);
    	
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.blocked_log_options_menu, menu);
                
        return true;    	
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
    	boolean result = true;

    	switch (item.getItemId()) {
    	
	    	case R.id.menu_blocked_log_clear_all: {
	    		clearAll();
	    		// After clearing, a fresh cursor and a new count replace the old ones on screen.
	    		fillData();
	    		footerText();
	    		break;
	    	}
	
	    	case R.id.menu_blocked_log_home: {
	    		finish();
	    		break;
	    	}

	      default: {
	          result = super.onMenuItemSelected(featureId, item);
	        } 
    	
        } 
           
    	return result;  	
    }    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blocked_log_context_menu, menu);
        menu.setHeaderTitle(R.string.btn_BlockedSMS);
        menu.setHeaderIcon(R.drawable.title_blocked_sms);
        
      }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        
        // The menu info carries the row id from the cursor's _id column, which deleteBlockedLog
        // uses to remove exactly that message.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        switch (item.getItemId()) {
        
		    case R.id.blocked_log_remove_item: {
		    	if (mDbHelper.deleteBlockedLog(info.id)) {
		    		Toast.makeText(this, getString(R.string.task_delete_message), Toast.LENGTH_SHORT).show();
		    	} else {
		    		Toast.makeText(this, getString(R.string.task_delete_fail_message), Toast.LENGTH_SHORT).show();
		    	}
	    		fillData();
	    		footerText();
        		break;
        	}

		    case R.id.blocked_log_clear_all: {
		    	clearAll();
	    		fillData();
	    		footerText();
	    		break;
        	}

        	default: {
	
        		result = super.onContextItemSelected(item);
        	}
        
        }
        
        return result;
      }  	

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A tap opens the context menu registered in onCreate, offering remove and clear without a
        // long press.
        openContextMenu(v);
    }
}
