/*
 * Shows the device's SMS conversations, loaded newest first from the mms-sms provider through a
 * CursorLoader, and lets the user open one, start a new one, search, or long-press a row to delete
 * or blacklist it. The loaded cursor is kept in the static mCursor, from which both the row click
 * and the long-press dialog read the conversation's _ID by list position. Deleting takes two
 * dialogs and then DeleteThreadTask, which removes the thread's messages in the background and
 * reports progress in the shared snackbar. The static nested classes reach the activity only
 * through static fields (ctx, listSms, snackBar, mDbHelper, scroll position), so onCreate must
 * have run before any of them is used. mDbHelper is opened in onResume and closed in onPause, so
 * blacklisting works only while the activity is in the foreground.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Inbox;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.android.ebp.adapters.MySmsManagerAdapter;
import com.lorroria.android.ebp.helpers.DBAdapter;
import com.lorroria.android.ebp.helpers.GuardActivity;

public class MySmsManager extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * A stored true, which is also the default when absent, means the shortcut still has to be
	 * requested; the value is set to false once the request has been made.
	 */
	public static final String PREF_KEY_IS_SHORTCUT_ADDED = "PREF_KEY_IS_SHORTCUT_ADDED";
	public static final String PREF_KEY_IS_PINNED_SHORTCUT_ADDED = "PREF_KEY_IS_PINNED_SHORTCUT_ADDED";

	/**
	 * Set in onCreate and used by getDisplayName and by the static dialogs and task, none of which
	 * holds its own reference to the activity.
	 */
	@SuppressLint("StaticFieldLeak")
	public static Context ctx;

	MySmsManagerAdapter adapter;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 */
	private static final int FOR_RESULT_INTENT_COMPOSESMSACTIVITY = 1;
	private static final int FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY = 2;
	private static final int FOR_RESULT_INTENT_SEARCHMESSAGEACTIVITY = 3;
	@SuppressLint("StaticFieldLeak")
	static ListView listSms;
	TextView emptySms;

	/**
	 * Set on each row click; it is the conversation id placed in the smsto: URI.
	 */
	private static long threadId;

	FloatingActionButton newConversation;
	
	@SuppressLint({ "PrivateResource", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first, because every static helper below reaches the content resolver and
		// resources through it.
		ctx = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
		    window.setStatusBarColor(getResources().getColor(R.color.sms_status_bar));
		}
		setContentView(R.layout.my_sms_manager);

		Toolbar toolbarMain = findViewById(R.id.toolbarSms);
		toolbarMain.setTitle(R.string.sms_manager_home_title);

		boolean isCallingFromHome = false;
		// getCallingActivity returns null when the activity was not started for a result; the
		// resulting exception is caught and the flag stays false.
		try {
			isCallingFromHome = getCallingActivity().getShortClassName().equals(".Home");
		} catch (Exception e) {
			// ignore
		}

		// Only a launch from Home gets a back arrow, which just finishes this activity.
		if(isCallingFromHome){
			toolbarMain.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			toolbarMain.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		// From KitKat on, the app must be the default SMS app, and from M on it must also hold the
		// three runtime permissions; otherwise GuardActivity takes over and this activity
		// finishes, though the rest of onCreate still runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
				startGuardActivity();
			}else{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!isPermissionForSMSModule()) {
						startGuardActivity();
					}
				}
			}
		}

		// The scroll position is static and survives earlier instances, so it is reset here and
		// the first load starts at the top.
		listPosition = 0;
		listTop = 0;
		
		listSms = findViewById(R.id.mySmsManagerListView);
		emptySms = findViewById(R.id.mySmsManagerEmptyTextView);
		newConversation = findViewById(R.id.smsManagerFab);
		
		// Loader id 1 is created in onCreateLoader, and results arrive in onLoadFinished, which
		// fills the list.
		getSupportLoaderManager().initLoader(1, null, this);
		mDbHelper = new DBAdapter(this);
		
		listSms.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
				    // The scroll position is saved so the next load restores it; for example, a
				    // first child with top 40 and list padding 16 gives listTop 24.
				    listPosition = listSms.getFirstVisiblePosition();
				    View v = listSms.getChildAt(0);
				    listTop = (v == null) ? 0 : v.getTop() - listSms.getPaddingTop();
					mCursor.moveToPosition(position);
					// With the simple conversations URI, the _ID column is the thread id, and that
					// id rather than a phone number is passed in the smsto: data.
					threadId = mCursor.getLong(mCursor.getColumnIndexOrThrow(Sms._ID));
					Intent i = new Intent();
					i.setAction("com.lorroria.android.ebp.sms.ComposeSmsActivity");
					i.setData(Uri.parse("smsto:" + threadId));
					startActivityForResult(i, FOR_RESULT_INTENT_COMPOSESMSACTIVITY);
                }catch (Exception e){
                    // ignore
                }
			}
        });
		
		listSms.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog constructor reads the thread and its address at this position right
				// away; returning true consumes the long press so the row click does not fire as
				// well.
				FragmentManager fm = getSupportFragmentManager();
				DialogDeleteBlacklistConfirmation deleteBlacklistConfirmation = new DialogDeleteBlacklistConfirmation(position);
				deleteBlacklistConfirmation.show(fm, "Delete Confirmation");
                return true;
            }
        });
        
        newConversation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
	        	Intent i = new Intent(MySmsManager.this, NewConversation.class);
	        	startActivityForResult(i, FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY);
            }
        });

		// A single indefinite snackbar is kept in a static field; DeleteThreadTask shows it,
		// updates its text with progress, and dismisses it.
		snackBar = Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.deleting) ,Snackbar.LENGTH_INDEFINITE);
		TextView snackBarText = snackBar.getView().findViewById(R.id.snackbar_text);
		snackBarText.setTextColor(Color.YELLOW);

		// Only one of these two acts on a device: the first up to N_MR1 and the second from O on.
		createShortcut();
		createPinnedShortcut();

		ImageButton searchMsg = findViewById(R.id.searchMsg);
		searchMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MySmsManager.this, MySmsSearchManager.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, FOR_RESULT_INTENT_SEARCHMESSAGEACTIVITY);
			}
		});
	}

	static Cursor mCursor;
    @SuppressLint("StaticFieldLeak")
    private static DBAdapter mDbHelper;
    static Snackbar snackBar;
    private static int listPosition;
    private static int listTop;
	
	@Override
	protected void onPause() {
    	super.onPause();
 	    // Pairs with the open in onResume; the blacklist button uses mDbHelper only while the
 	    // activity is visible.
 	    mDbHelper.close();
 	}

	@Override
	protected void onResume() {
		super.onResume();
        mDbHelper.open();
		// Marking every message as seen runs on a plain thread so the provider update does not
		// block the UI thread.
		Thread updateAsSeenAll = new Thread(new updateAsSeenAll());
		updateAsSeenAll.start();
        // All of the app's notifications are cleared whenever the list comes back to the
        // foreground.
        cancelAllNotification();
	}
	
	/**
	 * Looks up the contact name for a phone number; it returns an empty string when no contact
	 * matches or the lookup fails, and callers then fall back to the raw address.
	 */
	static private String getDisplayName(String address)
    {
        String name = "";
        Cursor cursor = null;
        
        try {
	        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
	        cursor = ctx.getContentResolver().query(contactUri, new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);
	        
	        if (cursor != null && cursor.moveToFirst()){
	        	name = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
	        }
        }catch (Exception e){
            //ignore
        }finally{
	        if(cursor != null)
	        {
	            cursor.close();
	        }
        }

        return name;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After a message is sent from a conversation or a new one (RESULT_OK), the next load
		// scrolls to the top, where the newest thread is; any other result keeps the saved
		// position.
		switch (requestCode) {
      	case FOR_RESULT_INTENT_COMPOSESMSACTIVITY:
			if (resultCode == RESULT_OK) {
				listPosition = 0;
				listTop = 0;
			}
			break;
      	case FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY:
			if (resultCode == RESULT_OK) {
				listPosition = 0;
				listTop = 0;
			}
			break;
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// simple=true gives one row per thread; threads with no messages are filtered out, and
		// rows are ordered newest first.
		Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
		String[] reqCols = new String[] {Sms._ID, Sms.Conversations.DATE, "recipient_ids", Sms.Conversations.SNIPPET, Telephony.Sms.READ};
		return new CursorLoader(this, uri, reqCols, "message_count > 0", null, "date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			// With no rows, the empty text replaces the list and mCursor is left as it was.
			if (cursor.getCount() < 1) {
				listSms.setVisibility(ListView.GONE);
				emptySms.setVisibility(TextView.VISIBLE);
			} else {
				listSms.setVisibility(ListView.VISIBLE);
				emptySms.setVisibility(TextView.GONE);
				mCursor = cursor;
				cursor.moveToFirst();
				// A fresh adapter is built for each delivered cursor, and the saved position is
				// applied afterwards so the list reopens where the user left it.
				adapter = new MySmsManagerAdapter(this, cursor);
				listSms.setAdapter(adapter);
				listSms.setSelectionFromTop(listPosition, listTop);
			}
		}catch(Exception e){
			// ignore
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	

	@SuppressLint("NewApi")
	public boolean isPermissionForSMSModule(){
		// checkSelfPermission returns 0 when granted and -1 when denied, so the sum stays 0 only
		// when all three are granted; one denial makes it -1.
		int code = 0; 
		code += checkSelfPermission(Manifest.permission.READ_SMS);
		code += checkSelfPermission(Manifest.permission.CALL_PHONE);
		code += checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
		if (code == 0){
			return true;
		}else{
			return false;
		}
		
	}

	public void startGuardActivity(){
		Intent guardIntent = new Intent(this, GuardActivity.class);
		// CLEAR_TOP removes any activities above an existing GuardActivity instance, and finishing
		// this one keeps it out of the back stack.
		guardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(guardIntent);
		finish();
	}
	
	public void cancelAllNotification(){
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
			notificationManager.cancelAll();
	}
	
	/**
	 * Sets seen to 1 on every SMS row whose seen is still 0, and swallows provider errors.
	 */
	public class updateAsSeenAll implements Runnable {
        public updateAsSeenAll(){       
        }
        
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
        	try {
                ContentValues values = new ContentValues();
                values.put("seen", 1);
                getContentResolver().update(Uri.parse("content://sms/"), values, Telephony.Sms.SEEN + "=0", null);
        	}catch (Exception e){
                 //ignore
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    public void createShortcut(){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            // getPreferences is private to this activity, so the flag is stored apart from the
            // other activities' preferences.
            boolean isShortcutAdded = sharedPref.getBoolean(PREF_KEY_IS_SHORTCUT_ADDED, true);

            if (isShortcutAdded) {
                Intent shortcutIntent = new Intent(getApplicationContext(), MySmsManager.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.easy_messaging));
                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.launcher_sms);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                // The duplicate extra asks the launcher not to add a second icon when one already
                // exists.
                addIntent.putExtra("duplicate", false);
                getApplicationContext().sendBroadcast(addIntent);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(PREF_KEY_IS_SHORTCUT_ADDED, false);
                // commit writes synchronously, so the flag is stored before onCreate continues and
                // the broadcast is sent at most once.
                editor.commit();
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    public void createPinnedShortcut(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
                boolean isShortcutAdded = sharedPref.getBoolean(PREF_KEY_IS_PINNED_SHORTCUT_ADDED, true);

                if (isShortcutAdded) {
                    ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
                    if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                        ShortcutInfo pinShortcutInfo =
                                new ShortcutInfo.Builder(this, "shortcutMessages").build();


                        PendingIntent pinnedShortcutCallbackIntent =
                                PendingIntent.getBroadcast(this, 0, shortcutManager.createShortcutResultIntent(pinShortcutInfo), 0);

                        // The PendingIntent wraps the result intent from
                        // createShortcutResultIntent, which the system broadcasts once the user
                        // confirms pinning.
                        shortcutManager.requestPinShortcut(pinShortcutInfo,
                                pinnedShortcutCallbackIntent.getIntentSender());
                    }

                    // The flag is cleared even when pinning is unsupported, so the request is
                    // attempted once per install.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(PREF_KEY_IS_PINNED_SHORTCUT_ADDED, false);
                    editor.commit();
                }
            }catch (Exception e){
                //ignore
            }
        }
    }

	@SuppressLint("ValidFragment")
	public static class DialogDeleteBlacklistConfirmation extends DialogFragment {
		long threadId;
		String address = "";
		String title = "";

		public DialogDeleteBlacklistConfirmation() {
		}

		@SuppressLint("InlinedApi")
		DialogDeleteBlacklistConfirmation(int position){
			// Runs on the UI thread at the long press, so mCursor still holds the rows the user
			// saw.
			mCursor.moveToPosition(position);

			try{
				threadId = mCursor.getLong(mCursor.getColumnIndexOrThrow(Sms._ID));
				Cursor cursor = null;
				try{
					Uri uri = Uri.parse("content://sms/");
					// The address comes from the first message of the thread that the provider
					// returns, and its contact name becomes the title when one exists.
					String selection = "thread_id=" + threadId;
					cursor = ctx.getContentResolver().query(uri, new String[]{"address"}, selection, null, null);

					if (cursor != null && cursor.moveToFirst()) {
						try{
							address = cursor.getString(cursor.getColumnIndexOrThrow(Inbox.ADDRESS));
						} catch (Exception e) {
							//ignore
						}

						title = getDisplayName(address);
						if (title.length() < 1) {
							title = address;
						}
					}
				}catch (Exception e){
					// ignore
				}finally{
					if (cursor != null)
						cursor.close();
				}
			}catch(Exception e){
				//ignore
			}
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
			// Values are read back from the arguments, so a dialog recreated through the
			// no-argument constructor shows the same conversation.
			threadId = getArguments().getLong("threadId");
			address = getArguments().getString("address");
			title = getArguments().getString("title");
			return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(getResources().getString(R.string.delete_this_conversation)).setPositiveButton(getResources().getString(R.string.cs_menu_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							DialogDeleteFinalConfirmation deleteFinalConfirmation = new DialogDeleteFinalConfirmation(threadId);
							deleteFinalConfirmation.show(fm, "Delete Final Confirmation");
						}
					}
			).setNegativeButton(getResources().getString(R.string.btn_BlackList),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String name = "";
							// A title equal to the address means no contact name was found, so the
							// reminder is stored with an empty name.
							if (!address.equals(title)){
								name = title;
							}
							// A result greater than 0 counts as success, and any other value gets
							// the unsaved message.
							if (mDbHelper.createReminder(address, name) > 0){
								Toast.makeText(ctx, getString(R.string.blacklisted_wont_be_notified_anymore), Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(ctx, getString(R.string.task_unsaved_message), Toast.LENGTH_SHORT).show();
							}

						}
					}).setNeutralButton(getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismiss();
						}
					}).create();
		}
	}

	@SuppressLint("ValidFragment")
	public static class DialogDeleteFinalConfirmation extends DialogFragment {
		public DialogDeleteFinalConfirmation() {
		}

		DialogDeleteFinalConfirmation(long threadId){
			Bundle arguments = new Bundle();
			arguments.putLong("threadId", threadId);
			setArguments(arguments);
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final long threadId = getArguments().getLong("threadId");
			return new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.this_action_cannot_be_undone)).setMessage(getResources().getString(R.string.do_you_want_to_permanently_delete_this_conversation)).setPositiveButton(getResources().getString(R.string.cs_menu_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							new DeleteThreadTask().execute(threadId);
						}
					}
			).setNegativeButton(getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismiss();
						}
					}).create();
		}
	}

	private static class DeleteThreadTask extends AsyncTask<Long, Integer, Integer> {

		// Deletes every message of the selected conversation, reporting progress
		@SuppressLint("InlinedApi")

		protected Integer doInBackground(Long... threadIds) {
			try {
				// The thread id was read at the long press, so a reload since then can't change
				// which thread is deleted. It selects every message of the thread from the SMS
				// provider.
				long threadId = threadIds[0];
				Cursor cursor = null;
				try {
					Uri uri = Uri.parse("content://sms/");
					String selection = "thread_id=" + threadId;
					cursor = ctx.getContentResolver().query(uri, new String[]{"_id"}, selection, null, null);
					// When the query returns null, count stays 0, the loop is skipped and -1 is
					// reported.
					int count = 0;
					if (cursor != null)
						count = cursor.getCount();

					for (int i = 0; i < count; i++) {
						cursor.moveToNext();
						long id = cursor.getLong(cursor.getColumnIndexOrThrow(Sms._ID));
						uri = Uri.parse("content://sms/" + id);
						ctx.getContentResolver().delete(uri, null, null);
						// Progress is computed before the step counts as done, so 4 messages
						// report 0, 25, 50 and 75 and 100 never appears.
						publishProgress((int) ((i / (float) count) * 100));
					}

					// Any thread with messages returns 1 once the loop ends; an exception from a
					// delete lands in the catch and gives -1.
					if (count > 0) {
						return 1;
					} else {
						return -1;
					}
				} catch (Exception e) {
					// ignore
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return -1;
			}catch(Exception e){
				return -1;
			}
		}
		protected void onPreExecute() {
			// The position is saved before deletion so the reload that follows reopens near the
			// removed row.
			listPosition = listSms.getFirstVisiblePosition();
			View v = listSms.getChildAt(0);
			listTop = (v == null) ? 0 : v.getTop() - listSms.getPaddingTop();
			snackBar.show();
		}

		protected void onProgressUpdate(Integer... progress) {
			snackBar.setText(ctx.getResources().getString(R.string.deleting) +"... "+progress[0]+"% "+ctx.getResources().getString(R.string.complete));
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (snackBar != null && snackBar.isShown()){
				snackBar.dismiss();
			}

			// 1 shows the deleted toast; -1 (empty thread or error) shows the failed toast.
			if (result > 0){
				Toast.makeText(ctx, ctx.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
