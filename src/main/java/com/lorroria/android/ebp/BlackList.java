/*
 * Shows the blocked-number list stored through DBAdapter and lets the user add, edit, delete,
 * clear, back up and restore it. onCreate opens the database helper, which stays open until
 * onDestroy. fillData rebinds the list from a fresh cursor whenever the data may have changed. New
 * entries come from four sources (a blank form, the contact picker, recent calls and recent SMS),
 * reached from the add button's context menu or the options menu, and each leads to
 * BlackListNewItem. onActivityResult refreshes the list on every return, and backup and restore go
 * through DbExportImport, with restore asking first when the blacklist or blocked log already has
 * rows.
 */
package com.lorroria.android.ebp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lorroria.android.ebp.helpers.DBAdapter;

import java.io.File;

public class BlackList extends ListActivity {
	/**
	 * Request codes passed to startActivityForResult; only ACTIVITY_CONTACT gets its own handling
	 * in onActivityResult, the others just get the refresh done there for every result.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_CONTACT = 2;
	private static final int ACTIVITY_RECENT_CALLS = 4;
	private static final int ACTIVITY_RECENT_SMS = 5;
	private DBAdapter mDbHelper;
	private Button add;
	/**
	 * Backup/restore helper; exportDb and restoreDb report success as a boolean that picks the
	 * success or failure toast.
	 */
	private DbExportImport ei;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list_legacy);
		// The helper is opened once here and closed in onDestroy, so every handler below uses it
		// without reopening.
		mDbHelper = new DBAdapter(this);
		mDbHelper.open();
		ei = new DbExportImport(this);
		fillData();
		// Both the list and, further down, the add button are registered; onCreateContextMenu
		// tells them apart by comparing the view with add.
		registerForContextMenu(getListView());
		setFontAll();
		
		// BACK button event on action bar
		Button home = findViewById(R.id.btnBlackListHome);
		home.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		// BACKUP button event on action bar
		Button backup = findViewById(R.id.btnBlackListBackup);
		backup.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (ei.exportDb()) {
					Toast
					.makeText(BlackList.this, getString(R.string.task_backup_success_message),
							Toast.LENGTH_SHORT).show();
				}else {
					Toast
					.makeText(BlackList.this, getString(R.string.task_backup_fail_message),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// RESTORE button event on action bar
		Button restore = findViewById(R.id.btnBlackListRestore);
		restore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// new user
				if(isNewUser()){
					// import if backup file exist
					if(ei.restoreDb()){
						fillData();
						Toast.makeText(BlackList.this, getString(R.string.task_restore_success_message),
								Toast.LENGTH_SHORT).show();
					}
					// task fail
					else {
						Toast.makeText(BlackList.this, getString(R.string.task_restore_fail_message),
								Toast.LENGTH_SHORT).show();
					}
				}
				else if(isBackupExist()){
					// Either table having data sends the user to the confirm dialog, which runs
					// restoreDb only on Yes.
					if(mDbHelper.countBlacklist() >= 1 || mDbHelper.countBlockedLog() >= 1){
						// confirm before restore
						restoreConfirmDialog();
					}
					else if(ei.restoreDb()){
						fillData();
						Toast.makeText(BlackList.this, getString(R.string.task_restore_success_message),
								Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(BlackList.this, getString(R.string.task_restore_fail_message),
								Toast.LENGTH_SHORT).show();
					}
				}
				// task fail (no backup file found)
				else {
					Toast.makeText(BlackList.this, getString(R.string.task_restore_fail_message),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// ADD button event on action bar
		add = findViewById(R.id.btnBlackListAdd);
		add.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A tap opens the context menu registered for this button below, which
				// onCreateContextMenu fills with the add choices.
				openContextMenu(v);
			}
		});
		registerForContextMenu(add);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper opened in onCreate.
		mDbHelper.close();
	}
	
	// Set Font
	public void setFontAll(){
		// Loads the bundled font and hands the whole view tree, starting at the window's root
		// view, to SetCustomFont.
		Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/sabatica.ttf");
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		SetCustomFont.setAppFont(mContainer, mFont);
	}

	private void fillData() {
		// Get blacklist items from database
		Cursor remindersCursor = mDbHelper.fetchAllReminders();
		// Each call hands a new cursor to the activity's lifecycle management. The list adapter is
		// replaced on every refresh, and the cursor it held is released.
		if (getListAdapter() != null) {
			Cursor previous = ((SimpleCursorAdapter) getListAdapter()).getCursor();
			stopManagingCursor(previous);
			previous.close();
		}
		// startManagingCursor ties the new cursor to the activity lifecycle until the next refresh
		// releases it above.
		startManagingCursor(remindersCursor);

		// Cursor columns map in order to the row's text views: PhoneNumber to phoneNumber,
		// CallerName to callerName.
		String[] from = new String[] { "PhoneNumber",
				"CallerName" };
		int[] to = new int[] { R.id.phoneNumber, R.id.callerName };

		// Now create a cursor adapter and set it to display using our row
		SimpleCursorAdapter reminders = new SimpleCursorAdapter(this,
				R.layout.black_list_row, remindersCursor, from, to);
		setListAdapter(reminders);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.black_list_context_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Options menu actions mirror the add button's context menu under separate item ids, plus
		// a home item that closes the screen.
		switch (item.getItemId()) {
		case R.id.menu_insert_black_list:
			createReminder();
			return true;
		case R.id.menu_insert_contactnumber:
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(contactPickerIntent, ACTIVITY_CONTACT);
			return true;
		case R.id.menu_insert_recentcall:
			Intent recentCallIntent = new Intent(this, BlackListRecentCallList.class);
			startActivityForResult(recentCallIntent, ACTIVITY_RECENT_CALLS);
			return true;
		case R.id.menu_insert_recentSMS:
			Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
			startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
			return true;
		case R.id.menu_home:
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi = getMenuInflater();
		// The add button gets the add choices; any other view registered here is the list, whose
		// rows get the edit, delete and clear-all choices.
		if (v == add) {
			mi.inflate(R.menu.black_list_add, menu);
			menu.setHeaderTitle(R.string.menu_add_to_black_list);
		} else {
			mi.inflate(R.menu.black_list_long_press, menu);
			menu.setHeaderTitle(R.string.menu_black_list);
			menu.setHeaderIcon(R.drawable.title_black_list);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info describes the chosen row; only the edit and delete cases read it, and those items
		// come from the row menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {

		case R.id.menu_insert_black_list_btn:
			createReminder();
			return true;
		case R.id.menu_insert_contactnumber_btn:
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(contactPickerIntent, ACTIVITY_CONTACT);
			return true;
		case R.id.menu_insert_recentcall_btn:
			Intent recentCallIntent = new Intent(this, BlackListRecentCallList.class);
			startActivityForResult(recentCallIntent, ACTIVITY_RECENT_CALLS);
			return true;
		case R.id.menu_insert_recentSMS_btn:
			Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
			startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
			return true;
		case R.id.black_list_menu_edit:
			Intent blackListEditIntent = new Intent(this,
					BlackListNewItem.class);
			// Status true tells BlackListNewItem to load the existing row whose _id is the adapter
			// id of the chosen item.
			blackListEditIntent.putExtra("Status", true);
			blackListEditIntent.putExtra("_id", info.id);
			startActivityForResult(blackListEditIntent, ACTIVITY_EDIT);
			return true;
		case R.id.black_list_menu_delete:
			// The list is rebuilt after a delete or clear whether or not it succeeded, so it shows
			// the database's current rows.
			if (mDbHelper.deleteReminder(info.id)){
				Toast
				.makeText(BlackList.this, getString(R.string.task_delete_message),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast
				.makeText(BlackList.this, getString(R.string.task_delete_fail_message),
						Toast.LENGTH_SHORT).show();
			}
			fillData();
			return true;
		case R.id.black_list_menu_clearAll:
			if (mDbHelper.clearBlacklist()){
				Toast
				.makeText(BlackList.this, getString(R.string.blacklist_clear_all_successful),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast
				.makeText(BlackList.this, getString(R.string.task_delete_fail_message),
						Toast.LENGTH_SHORT).show();
			}
			fillData();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void createReminder() {
		Intent i = new Intent(this, BlackListNewItem.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A plain tap on a row opens the same edit/delete menu as a long press.
		openContextMenu(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Refreshing before the switch covers every request code, including cancelled results, so
		// additions and edits made in child screens appear.
		fillData();
		switch (requestCode) {
		case ACTIVITY_CONTACT:
			if (resultCode == RESULT_OK) {
				try {
					// The picked item's URI ends with the phone row id, used to query the phone
					// data table for its number (data1) and display name.
					Uri contentUri = intent.getData();
					String contactId = contentUri.getLastPathSegment();
					Cursor cursor = getContentResolver()
							.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null, "_id=?", new String[] { contactId },
									null);
					startManagingCursor(cursor);
					boolean numbersExist = cursor.moveToFirst();
					int phoneNumberColumnIndex = cursor
							.getColumnIndex("data1");
					int contactNameColumnIndex = cursor
							.getColumnIndex("display_name");
					String phoneNumber = "";
					String contactName = "";
					// If several rows match, the loop keeps the last row's values; with no row
					// both stay empty and the no-number toast is shown.
					while (numbersExist) {
						phoneNumber = cursor.getString(phoneNumberColumnIndex)
								.trim();
						contactName = cursor.getString(contactNameColumnIndex)
								.trim();
						numbersExist = cursor.moveToNext();
					}
					stopManagingCursor(cursor);
					cursor.close();
					if (!phoneNumber.equals("")) {
						// Status false with ContactNumber and ContactName makes BlackListNewItem
						// open as a prefilled new entry.
						Intent i = new Intent(this, BlackListNewItem.class);
						i.putExtra("Status", false);
						i.putExtra("ContactNumber", phoneNumber);
						i.putExtra("ContactName", contactName);
						startActivityForResult(i, ACTIVITY_CREATE);
					} else {
						Toast
								.makeText(BlackList.this, getString(R.string.no_number_found),
										Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					// Any failure while reading the pick, such as a missing URI or a null value
					// before trim, ends in the same no-number message.
					Toast.makeText(BlackList.this,
							getString(R.string.no_number_found),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The user counts as new when the app database file at the app's data path cannot be opened
	 * read-only; openDatabase then throws SQLiteException and checkDB stays null.
	 */
	private boolean isNewUser(){
		boolean isNewUser = true;
		SQLiteDatabase checkDB = null;
		
		// try to check if DB exists
		try{ 
			String myPath = Environment.getDataDirectory() + "/data/com.lorroria.android.ebp/databases/SuperCallBlocker"; 
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY); 
			checkDB.close();
		} catch(SQLiteException e){
			// database doesn't exist yet.
		}
		if(checkDB != null){
			isNewUser = false;
		}
		return isNewUser;
	}
	
	/**
	 * The backup file is looked for on external storage under a directory and file name taken from
	 * string resources; only its existence is checked.
	 */
	private boolean isBackupExist(){
		// get sdcard dir
		File BACKUP_DIRECTORY = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.export_directory_name));
		// file for backup content
		File backupFile = new File(BACKUP_DIRECTORY, getResources().getString(R.string.export_file_name));
		if (backupFile.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Yes runs the same restore and toasts as the direct path; No only dismisses the dialog,
	 * leaving the data untouched.
	 */
	private void restoreConfirmDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// set alert title
		alertDialog.setTitle(R.string.restore_confirm_title);
		// set alert message
		alertDialog.setMessage(R.string.restore_confirm_message);
		// set alert icon
		alertDialog.setIcon(R.drawable.restore_sm);
		// On OK button click
		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// restore success
				if(ei.restoreDb()){
					fillData();
					Toast.makeText(BlackList.this, getString(R.string.task_restore_success_message),
							Toast.LENGTH_SHORT).show();
				}
				// task fail
				else {
					Toast.makeText(BlackList.this, getString(R.string.task_restore_fail_message),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// On Cancel button click
		alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
}
