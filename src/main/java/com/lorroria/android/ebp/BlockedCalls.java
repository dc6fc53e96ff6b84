/*
 * Shows the blocked-call entries of the log as a list, newest first, with a footer giving their
 * count. onCreate opens the DBAdapter that every other method uses until onDestroy closes it, then
 * binds the list through fillData. Removing one entry or clearing them all goes through the
 * options menu or the context menu. Each path changes the database first, then rebuilds the list
 * with fillData and recounts the footer with footerText, so both show the change. A tap on a row
 * opens the same context menu as a long press.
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

public class BlockedCalls extends ListActivity {
	
	private DBAdapter mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_calls);
		
		// The adapter must be opened before fillData, which queries it at once, and mDbHelper then
		// stays open for the activity's whole life.
		mDbHelper = new DBAdapter(this);
		mDbHelper.open();
		fillData();
        registerForContextMenu(getListView());
        setFontAll();
	}
    
	@Override
	protected void onResume(){
		super.onResume();
		// The footer is set here rather than in onCreate. onResume also runs after onCreate, so
		// the count appears on first start and is refreshed whenever the activity comes back to
		// the front.
		footerText();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the database opened in onCreate, so no DBAdapter call may follow it.
		mDbHelper.close();
	}
    
	private void footerText(){
		TextView footer_total_text = findViewById(R.id.blocked_calls_footer_total_text);
	    // countblockedCalls counts only call rows, so the footer matches the list and not the
	    // whole log; a log of 5 calls and 3 messages shows 5.
	    footer_total_text.setText(getResources().getString(R.string.main_footer_blocked_calls) + ": " + mDbHelper.countblockedCalls());
	}
	
	public void setFontAll(){
		Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/sabatica.ttf");
		// Passes the whole view hierarchy of the window, not just this layout, to SetCustomFont.
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		SetCustomFont.setAppFont(mContainer, mFont);
	}	
	
    private void fillData() {
        Cursor blockedLogCursor = mDbHelper.fetchAllBlockedCalls();
        // Each fillData call makes a new managed cursor, and the activity handles that cursor's
        // lifecycle. The cursor it replaces is released here.
        if (getListAdapter() != null) {
            Cursor previous = ((SimpleCursorAdapter) getListAdapter()).getCursor();
            stopManagingCursor(previous);
            previous.close();
        }
        startManagingCursor(blockedLogCursor);

        // from and to pair by index, so Number goes to blocked_number, Date to blocked_date, and
        // so on, and each column must be in the cursor's projection. The _id column the query also
        // returns is what the adapter reports as a row id.
        String[] from = new String[] {DBAdapter.KEY_BLK_NUMBER, DBAdapter.KEY_BLK_DATE, DBAdapter.KEY_BLK_NAME, DBAdapter.KEY_BLK_TIME};
        int[] to = new int[] {R.id.blocked_number, R.id.blocked_date, R.id.blocked_name, R.id.blocked_time}; 

        SimpleCursorAdapter blockedLog = new SimpleCursorAdapter(this, R.layout.blocked_calls_row, blockedLogCursor, from, to);
        
        setListAdapter(blockedLog);
        
    }
    
    private void clearAll(){
    	// clearBlockedCalls returns true only if at least one row was deleted, so clearing an
    	// already empty list shows the unsuccessful message.
    	if (mDbHelper.clearBlockedCalls()) {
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
	    		// The list and footer are rebuilt after clearing so that neither keeps showing the
	    		// removed rows.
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
        
        menu.setHeaderTitle(R.string.btn_BlockedCalls);
        menu.setHeaderIcon(R.drawable.title_blocked_calls);
        
      }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        
        // info.id is the _id of the pressed row, because the cursor carries that column, and
        // deleteBlockedLog removes just that row by id.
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
        
        // Opening the context menu on a tap gives a short press the same remove and clear choices
        // as the long press enabled by registerForContextMenu in onCreate.
        openContextMenu(v);
    }

}
