package com.lorroria.android.ebp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.android.ebp.adapters.MySmsSearchManagerAdapter;
import com.lorroria.android.ebp.helpers.DBAdapter;
import com.lorroria.android.ebp.helpers.GuardActivity;

// Searches SMS conversations by contact name, phone number or message text
public class MySmsSearchManager extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {


	// binding of the list with data 
	MySmsSearchManagerAdapter adapter;
	static Cursor mCursor; // General reference to a cursor pointing to one of our threads
	private static long threadId; // thread of the selected conversation
	private static final int FOR_RESULT_INTENT_COMPOSESMSACTIVITY = 1; //For having result when redirecting to another activity 
	private static int listPosition; // memorizes the position of the list when relisting to scroll to the exact position
	private static int listTop; // memorizes the top of the list when relisting to scroll to the exact position
	static ListView listSms; //it's the listview we display our threads on
	@SuppressLint("StaticFieldLeak")
    public static Context ctx; // general reference to the context for accessability
	@SuppressLint("StaticFieldLeak")
    private static DBAdapter mDbHelper; //We use this for adding a number to the blacklist. It's the general reference to the DBAdapter
	TextView emptySms; // used for showing "No SMS"
	String query =""; // used for searching
	
	static Snackbar snackBar; // used to display a UI Snack Bar
	
	
	@SuppressLint({ "PrivateResource", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.sms_status_bar));
        }
		
		setContentView(R.layout.my_sms_search_manager);

        Toolbar toolbar = findViewById(R.id.toolbarSearch);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        //This sets the functionality of back button on the top
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// From API 19 on, only the default SMS app can write to the SMS provider, and deleting
        	// threads needs that.
        	if ( !this.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
        		//we must have access to SMS Manifest privileges
        		startGuardActivity();
        	}
            else {
            	// From API 23, dangerous permissions are granted at runtime and must be checked
            	// even when this app is the default SMS app.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            		// then we need our Dangerous Permissions to exist
                	if (isPermissionForSMSModule() == false) {
                			startGuardActivity();
                	}
                }
            }
        }
        
        //These define positions for list scroll origial postition
        listPosition = 0;
        listTop = 0;
        
        listSms = findViewById(R.id.mySmsSearchManagerListView);
        emptySms = findViewById(R.id.mySmsSearchManagerEmptyTextView);
        
        //We use this because of compatability between any level of Android versions
        getSupportLoaderManager().initLoader(1, null, this);
        
        mDbHelper = new DBAdapter(this);
        
        
        listSms.setOnItemClickListener(new AdapterView.OnItemClickListener()
	     {
	        
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        {
	        	try {
		        	// stores last position of the list so that we can scroll back at the end
		        	listPosition = listSms.getFirstVisiblePosition();
		        	View v1 = listSms.getChildAt(0);
		            // Offset of the first visible row below the list padding, so
		            // setSelectionFromTop can restore the exact pixel position. For example,
		            // padding 8 and a row scrolled 30px up gives getTop -22 and listTop -30.
		            listTop = (v1 == null) ? 0 : (v1.getTop() - listSms.getPaddingTop());
		        	
		        	//Display the SMS conversation between you and the selected recipient
		        	mCursor.moveToPosition(position);	        	
		        	threadId = mCursor.getLong(mCursor.getColumnIndexOrThrow("thread_id"));
		        	
		        	Intent intent = new Intent();
		        	intent.setAction("com.lorroria.android.ebp.sms.ComposeSmsActivity");
		        	// The smsto: data carries the thread id, not a phone number.
		        	intent.setData(Uri.parse("smsto:"+threadId));
		        	startActivityForResult(intent, FOR_RESULT_INTENT_COMPOSESMSACTIVITY);
		        	
		        	// With an empty query the search screen only routes to the conversation, so it
		        	// closes. With a keyword it stays open, so returning shows the same results.
		        	if (query.length() < 1){
		        		// User didn't search for a keyword. we can close this activity 
		        		finish();
		        	} 
	        	}
	        	catch(Exception ex) { }        	
	        } 
	    }); // End of OnClickListener for a list item
        

        listSms.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	     {   
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
	        {
	        	
	        	  FragmentManager manager = getSupportFragmentManager();
	        	  DialogDeleteBlacklistConfirmation deleteDialog = new DialogDeleteBlacklistConfirmation(position);

	        	  deleteDialog.show(manager, "Delete Confirmation");
	        	
	        	  return true;
	        }
	     });  
        
        // Indefinite, so it stays up for the whole delete. DeleteThreadTask shows it, updates its
        // text and dismisses it.
        snackBar = Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.deleting), Snackbar.LENGTH_INDEFINITE);
		View v = snackBar.getView();
		TextView text = v.findViewById(R.id.snackbar_text);
		text.setTextColor(Color.YELLOW);
		
		
        final EditText searchSmsText = findViewById(R.id.search_sms_text);
				
		searchSmsText.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {			        
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		     }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Every keystroke reloads with the new query and scrolls back to the top, because
		    	// old positions do not apply to a different result set.
		    	query = s.toString();
		    	listPosition = 0;
		        listTop = 0;
		    	// Uses the same loader id 1 as initLoader, so the previous search is replaced
		    	// rather than run alongside it.
		    	getSupportLoaderManager().restartLoader(1, null, MySmsSearchManager.this); 
		    }
		});
		
		searchSmsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // The search action only hides the keyboard, because results already follow each
		        // keystroke.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	
		            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            if (imm != null) {
		            	imm.hideSoftInputFromWindow(searchSmsText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            }
		            
		            return true;
		        }
		        return false;
		    }
		});
		

		
	}

	// When this Activity pauses, we close the Database
    @Override
	protected void onPause() {
		super.onPause();

		// Closed here and reopened in onResume, so the helper is open only while the screen is in
		// the foreground.
		mDbHelper.close();
		
		// Removing the default transition animation when leaving this activity
		overridePendingTransition(0, 0);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		mDbHelper.open(); // When this Activity resumes, we re-open the database
	}

	// returns name of phone number based on Contact 
	private static String getDisplayName(String phoneNumber) {
		String dispName ="";
		
		Cursor dispCur = null;
		
		try{
		 dispCur = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
				  		new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, 
			   	null, null, null);
		 if (dispCur !=null){
			 if (dispCur.moveToFirst()) {
			 	 dispName = dispCur.getString(dispCur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));			                
				}	 
		 } 
			 
		 } catch (Exception e){		
		 } finally{
			 if(dispCur!=null){
				 dispCur.close(); 
			 }
		   }
		
		return dispName;
	}
	
  	  /**
   	 * Delete or blacklist confirmation message
   	 * for an SMS conversation
   	 */
	@SuppressLint("ValidFragment")
	public static class DialogDeleteBlacklistConfirmation extends DialogFragment {
   	  String address = "";
   	  String title = "";
   	  long threadId;
   	  
   	  public DialogDeleteBlacklistConfirmation() {
   	  }
   	  
   	  @SuppressLint("InlinedApi")
	  DialogDeleteBlacklistConfirmation(int position) {
   		  super();
   		  
   		   // getting address of the thread we want to delete
   		   mCursor.moveToPosition(position);
   		   try{
   			   address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
   			   threadId = mCursor.getLong(mCursor.getColumnIndexOrThrow("thread_id"));
   	
   			   // getting person information from the address number 
   			   title = getDisplayName(address);
   			   // With no contact name, the address doubles as the dialog title. The blacklist
   			   // button relies on this equality to detect the fallback.
   			   if (title.length() <1){
   				   title = address;
   			   }
   		   } catch (Exception e) { }
   		   // The thread is fixed at the long press and kept for a recreated dialog.
   		   Bundle arguments = new Bundle();
   		   arguments.putLong("threadId", threadId);
   		   arguments.putString("address", address);
   		   arguments.putString("title", title);
   		   setArguments(arguments);
   	  }
   	  
   	  @NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			threadId = getArguments().getLong("threadId");
			address = getArguments().getString("address");
			title = getArguments().getString("title");
			
	    	 // Buttons for deleting or blacklisting this conversation
	    return new AlertDialog.Builder(getActivity())
	                   .setTitle(title)
	                   .setMessage(getResources().getString(R.string.delete_this_conversation))
	                   .setPositiveButton(getResources().getString(R.string.cs_menu_delete), new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int whichButton) {
		                		FragmentManager manager = getActivity().getSupportFragmentManager();
		                		DialogDeleteFinalConfirmation deleteDialog = new DialogDeleteFinalConfirmation(threadId);
		                		deleteDialog.show(manager, "Delete Final Confirmation");                				        
	                       }
	                   })
	                  .setNegativeButton(getResources().getString(R.string.btn_BlackList), // blacklist button
	                           new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int whichButton) {
		    	            	   // The name is stored only when a contact was found. When title
		    	            	   // fell back to the raw address, an empty name is saved.
		    	            	   String saveTitle = "";
		    	            	   if (!address.equals(title)){
		    	            		   saveTitle = title;
		    	            	   }    	            	   
			                   
		                			// createReminder is only reached while the activity is
		                			// resumed, because onResume opens the helper and onPause
		                			// closes it.
		                			if (mDbHelper.createReminder(address, saveTitle) > 0) {
		                				Toast.makeText(ctx, getString(R.string.blacklisted_wont_be_notified_anymore) , Toast.LENGTH_LONG).show();		    	                		
		                           	}
		                        	else{
		                                Toast toast = Toast.makeText(ctx, getString(R.string.task_unsaved_message), Toast.LENGTH_SHORT);
		                                toast.show();    	                        		
		                        	}
	                               }
	                           })
	                   .setNeutralButton(getResources().getString(R.string.btn_cancel), // cancel button
	                           new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int whichButton) {
	                            	   DialogDeleteBlacklistConfirmation.this.dismiss();	                               }
	                           })
	                   .create();
	    }
	} // End of DialogDeleteBlacklistConfirmation() class

   	  
  	  /**
   	 * Delete Confirmation Message 
   	 * deleting an SMS conversation
   	 */
   	@SuppressLint("ValidFragment")
    public static class DialogDeleteFinalConfirmation extends DialogFragment {
   	  public DialogDeleteFinalConfirmation() {
   	  }
   	  
   	  DialogDeleteFinalConfirmation(long threadId) {
   		  super();
   		  Bundle arguments = new Bundle();
   		  arguments.putLong("threadId", threadId);
   		  setArguments(arguments);
   	  }
   	  
	@NonNull
	   	@Override
	   	public Dialog onCreateDialog(Bundle savedInstanceState) {
	   	final long threadId = getArguments().getLong("threadId");
	   	
	    	 // Button for deleting this conversation
	    return new AlertDialog.Builder(getActivity())
	                   .setTitle(getResources().getString(R.string.this_action_cannot_be_undone))
	                   .setMessage(getResources().getString(R.string.do_you_want_to_permanently_delete_this_conversation))
	                   .setPositiveButton(getResources().getString(R.string.cs_menu_delete), new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int whichButton) {
	                    	   new DeleteThreadTask().execute(threadId);				        
	                       }
	                   })
	                   .setNegativeButton(getResources().getString(R.string.btn_cancel), // cancel button
	                           new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int whichButton) {
	                            	   DialogDeleteFinalConfirmation.this.dismiss();
	                               }
	                           })
	                   .create();
	    }
	}
    
	// Deleting an SMS Chatting 
    @SuppressLint("InlinedApi")
	private static class DeleteThreadTask extends AsyncTask<Long, Integer, Integer> {
    	
    	Cursor c;
    	@Override
    	protected Integer doInBackground(Long... threadIds) {
    		try{    	
    			// The thread id was read at the long press, so a search that reloads the list in
    			// between can't change which thread is deleted.
            	long threadId = threadIds[0];
            
            	// get all messages of this thread selected
            	c = MySmsSearchManager.ctx.getContentResolver().query( Uri.parse("content://sms/"), new String[] {BaseColumns._ID}, "thread_id=" + threadId, null, null);
    			int messageCount = 0;
    			if (c != null){
    				messageCount = c.getCount();
    			}
            	
    			// now loop through them and delete each
    			for(int i=0;i<messageCount;i++){
    				c.moveToNext();
    				long messageId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
    				MySmsSearchManager.ctx.getContentResolver().delete(Uri.parse("content://sms/" + messageId), null, null);	
    				// Progress is computed before the current delete counts as done. For 4
    				// messages it reports 0, 25, 50 and 75, and never 100 before the snackbar is
    				// dismissed.
    				publishProgress((int) ((i / (float) messageCount) * 100));
    			}
		
            // A thread with no messages returns -1, the same as an exception, so the user sees the
            // "failed" toast.
            if (messageCount > 0) {
          	  return 1;
          	  }
        	}catch(Exception ex){
        }finally{
        	if(c!=null){
        		c.close(); //close cursor
        	}
        }
        return -1;
    	}
    	  
    	@Override
    	 protected void onPreExecute() {
    		// get first position of the list so that we can scroll back to this position at the end
        	MySmsSearchManager.listPosition = MySmsSearchManager.listSms.getFirstVisiblePosition();
        	View v1 = MySmsSearchManager.listSms.getChildAt(0);
            // Saved before deleting so that the reload after the delete can restore the scroll
            // position.
            listTop = (v1 == null) ? 0 : (v1.getTop() - MySmsSearchManager.listSms.getPaddingTop());
            
            snackBar.show();
        }
    	@Override
    	protected void onProgressUpdate(Integer... values) {   	
            snackBar.setText(MySmsSearchManager.ctx.getResources().getString(R.string.deleting)  + "... " + values[0] + "% " +MySmsSearchManager.ctx.getResources().getString(R.string.complete));
    	}
    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);
    		if (snackBar != null && snackBar.isShown()){
    			snackBar.dismiss();
    		}
    		if (result > 0){
    			Toast.makeText(MySmsSearchManager.ctx, MySmsSearchManager.ctx.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
            }
    		else{
    			Toast.makeText(MySmsSearchManager.ctx, MySmsSearchManager.ctx.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        }
    }  // DeleteThreadTask class end
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@SuppressLint("InlinedApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri allMessages = Uri.parse("content://sms/");
		String[] reqCols = new String[] { "DISTINCT address", "body","read", "date", "thread_id" };

		// the search text is bound as arguments so quotes in it cannot alter the SQL
		return new CursorLoader(this, allMessages, reqCols, "address IN (" +getPhoneNumbersByQuery(query) + ") OR body LIKE ?" + " OR address LIKE ?) GROUP BY (address", new String[] { "%" + query + "%", "%" + query + "%" },  "date DESC");
	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try{
			if (cursor.getCount() < 1){
				// this means we have no SMS
				listSms.setVisibility (View.GONE);
				emptySms.setVisibility (View.VISIBLE);
	        } else {
	        	listSms.setVisibility (View.VISIBLE);
	        	emptySms.setVisibility (View.GONE);
	        	// The adapter and the click handlers all index into this cursor by list position.
	        	mCursor = cursor;  //Reference to cursor and set it as the new Cursor
				cursor.moveToFirst();

				
				adapter = new MySmsSearchManagerAdapter(this, cursor, query);
		        listSms.setAdapter(adapter);
		        // Restores the position saved before leaving or deleting. A new search has reset
		        // it to 0, 0.
		        listSms.setSelectionFromTop(listPosition, listTop); // scrolling to same position we were in a list
		        
	        }
		}catch(Exception ex){}

	}

	//If You are using Android 6.0 and above, you should do dangerous permission check here
		  @SuppressLint("NewApi")
		  public boolean isPermissionForSMSModule() {
			  // All three permissions must be granted. Missing any one sends the user to
			  // GuardActivity.
			  return ((checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) 
					  && (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
			     	  && (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED));
		  }	  

		public void startGuardActivity() {
			// CLEAR_TOP removes activities above an existing GuardActivity. finish() keeps this
			// screen from being reached with Back without access.
			Intent guardIntent = new Intent(this, GuardActivity.class);
		 	guardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 	startActivity(guardIntent);
		 	finish();
		}
	
		private String getPhoneNumbersByQuery (String query){
			// Stays empty when the filter finds no contacts or the query throws. Callers must
			// accept an empty string as "no numbers".
			String clause = "";
			boolean first = true;
			String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
			Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query));
			Cursor cursor = null;
			try {
			   cursor = getContentResolver().query(uri, projection, 
				  "(("+ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
					    + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("         
					   + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null,null);
			   if(cursor != null)
				{
				   while (cursor.moveToNext()) {
				        if (first) {
				            first = false;
				        } else {
				            clause += ", ";
				        }
				        // Each number is quoted and escaped before joining, because the list is
				        // pasted into the selection text instead of being bound. For example, two
				        // matches give '+15551234', '5550000'.
				        clause += DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))));
				    }
				}
			} catch (Exception e) { 
			} finally{
				if(cursor!=null){
					cursor.close(); //close cursor
				}
			}
			return clause;
		}


}
