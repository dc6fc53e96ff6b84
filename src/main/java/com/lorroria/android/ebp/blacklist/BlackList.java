/*
 * Lists the blocked numbers stored through DBAdapter and lets the user add, edit, delete or clear
 * them. fillData reloads the whole list from fetchAllReminders into a SimpleCursorAdapter while
 * keeping the scroll row. It runs after each delete, each clear and every returned sub-activity,
 * and the database helper it needs is opened in onCreate and closed in onDestroy. The floating
 * button and the list rows share one context-menu path, told apart by the view. Each add option
 * checks its runtime permissions, then either starts its screen at once or requests them and
 * resumes in onRequestPermissionsResult, setting the calls flag in the onoff preferences first. A
 * picked contact is resolved in onActivityResult into a number and name that are handed to
 * BlackListNewItem.
 */
package com.lorroria.android.ebp.blacklist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lorroria.android.ebp.R;
import com.lorroria.android.ebp.helpers.DBAdapter;

public class BlackList extends ListActivity {
    /**
     * These are request codes for startActivityForResult. onActivityResult acts on
     * ACTIVITY_CONTACT only; every other code just gets the list reload that all results trigger.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    private static final int ACTIVITY_CONTACT = 2;
    private static final int ACTIVITY_RECENT_CALLS = 4;
    private static final int ACTIVITY_RECENT_SMS = 5;
    /**
     * These are request codes for requestPermissions, kept apart from the activity codes; each
     * names the add option that onRequestPermissionsResult resumes once access is granted.
     */
    private static final int PERMISSION_PHONE_NUMBER = 11;
    private static final int PERMISSION_CONTACT_NUMBER = 12;
    private static final int PERMISSION_RECENT_CALLS = 13;
    private static final int PERMISSION_RECENT_SMS = 14;
    /**
     * This field is static, so the saved row is shared by all instances of this activity; it is
     * written and read only around the adapter swap in fillData.
     */
    private static int listScrollPosition;
    /**
     * This editor is also static and is reassigned in each onCreate. Every add path writes calls =
     * true through it and commits synchronously before starting its screen.
     */
    private static SharedPreferences.Editor onOffEditor;
    FloatingActionButton fab;
    /**
     * Holds the last permission-denied snackbar, which is indefinite and so must be dismissed
     * explicitly; it stays null until the first denial.
     */
    Snackbar snackbar;
    /**
     * Opened in onCreate and closed in onDestroy; fillData, delete and clear all need it open.
     */
    private DBAdapter mDbHelper;

    @SuppressLint({"PrivateResource", "CommitPrefEdits"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.blacklist_status_bar));
        }
        setContentView(R.layout.black_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.btn_BlackList);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow simply finishes this activity.
                finish();
            }
        });
        // The helper must be opened before fillData runs its first query.
        mDbHelper = new DBAdapter(this);
        mDbHelper.open();
        fillData();
//		Captures shared preference to update call state logic
        SharedPreferences sp = getSharedPreferences("onoff", MODE_PRIVATE);
        // One editor is made here and reused by every add path and permission result.
        onOffEditor = sp.edit();

        // Both the list and the floating button are registered, so onCreateContextMenu must tell
        // them apart by the view it receives.
        registerForContextMenu(this.getListView());
        fab = findViewById(R.id.blacklistFab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button opens the add options as a context menu anchored to it.
                BlackList.this.openContextMenu(v);
            }
        });
        registerForContextMenu(fab);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbHelper.close();
    }

    private void fillData() {
//		Saves the scroll position
        saveListScrollPosition();
//		This array defines what field names data is used
        Cursor blackListCursor = mDbHelper.fetchAllReminders();
        // A managed cursor is deactivated, requeried and closed along with the activity's
        // lifecycle. The cursor this one replaces is released here.
        if (getListAdapter() != null) {
            Cursor previous = ((SimpleCursorAdapter) getListAdapter()).getCursor();
            stopManagingCursor(previous);
            previous.close();
        }
        startManagingCursor(blackListCursor);
        // Column names of the blacklist rows; each maps by position to the view id in the same
        // slot of the to array, so the two arrays must keep the same length and order.
        String[] from = new String[]
                {"PhoneNumber", "CallerName"};

//		This array defines what Views shall be populated
        int[] to = new int[]{R.id.phoneNumber, R.id.callerName};

//		Adapter mapps data in labels to views
        SimpleCursorAdapter adapter =
                new SimpleCursorAdapter(this, R.layout.black_list_row, blackListCursor, from, to);
        // Setting a new adapter resets the list's scroll, which is why the position is saved
        // before the query and restored right after.
        setListAdapter(adapter);
//		Recalls scroll position
        restoreListScrollPosition();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The button gets the add options; any other view, such as a tapped or long-pressed row,
        // gets edit, delete and clear all. An open snackbar is dismissed in both cases because it
        // is indefinite and would otherwise stay over the list.
        if (v == fab) {
            inflater.inflate(R.menu.black_list_add, menu);
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        } else {
            inflater.inflate(R.menu.black_list_long_press, menu);
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info is read only in the edit and delete cases, which come from the list's menu and
        // carry the row's database id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.black_list_menu_edit:
                // Status true plus the row's _id is the edit form of the BlackListNewItem request;
                // the contact path sends Status false with a number and name instead.
                Intent i = new Intent(this, BlackListNewItem.class);
                i.putExtra("Status", true);
                i.putExtra("_id", info.id);
                startActivityForResult(i, ACTIVITY_EDIT);
                return true;
            case R.id.black_list_menu_delete:
                // deleteReminder reports success as a boolean; either way fillData reloads so the
                // list matches the table.
                if (mDbHelper.deleteReminder(info.id)) {
                    Toast.makeText(this, getString(R.string.task_delete_message), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(this, getString(R.string.task_delete_fail_message), Toast.LENGTH_SHORT)
                            .show();
                }
                fillData();
                return true;
            case R.id.black_list_menu_clearAll:
                if (mDbHelper.clearBlacklist()) {
                    Toast.makeText(this, getString(R.string.blacklist_clear_all_successful),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(this, getString(R.string.task_delete_fail_message), Toast.LENGTH_SHORT)
                            .show();
                }
                fillData();
                return true;
            // The four add options share one shape. On API 23 and up, each checks the permissions
            // its next screen needs and requests any that are missing, resuming in
            // onRequestPermissionsResult under the matching code. Below 23, permissions are
            // granted at install, so the action runs directly; each path sets calls to true before
            // starting.
            case R.id.menu_insert_black_list_btn:
//			Additional check to stay compatible with API 23 permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]
                                        {Manifest.permission.CALL_PHONE},
                                PERMISSION_PHONE_NUMBER);
                    } else {
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                        createReminder();
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    createReminder();
                }
                return true;
            case R.id.menu_insert_contactnumber_btn:
//			Additional check to stay compatible with API 23 permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If either permission is missing, both are requested in this order, which
                    // onRequestPermissionsResult relies on when it reads grantResults[0] and [1].
                    if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]
                                        {Manifest.permission.WRITE_CONTACTS,
                                                Manifest.permission.CALL_PHONE},
                                PERMISSION_CONTACT_NUMBER);
                    } else {
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                        // The phone picker returns one phone data row, which onActivityResult
                        // resolves under ACTIVITY_CONTACT.
                        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
                        startActivityForResult(contactPickerIntent, ACTIVITY_CONTACT);
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, ACTIVITY_CONTACT);
                }
                return true;
            case R.id.menu_insert_recentcall_btn:
//			Additional check to stay compatible with API 23 permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]
                                        {Manifest.permission.READ_CALL_LOG},
                                PERMISSION_RECENT_CALLS);
                    } else {
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                        Intent recentCallsIntent = new Intent(this, BlackListRecentCallList.class);
                        startActivityForResult(recentCallsIntent, ACTIVITY_RECENT_CALLS);
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentCallsIntent = new Intent(this, BlackListRecentCallList.class);
                    startActivityForResult(recentCallsIntent, ACTIVITY_RECENT_CALLS);
                }
                return true;
            case R.id.menu_insert_recentSMS_btn:
//			Additional check to stay compatible with API 23 permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Three permissions are needed for the recent-SMS screen, requested in the
                    // order the result handler checks them.
                    if (checkSelfPermission(Manifest.permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]
                                        {Manifest.permission.READ_SMS,
                                                Manifest.permission.CALL_PHONE,
                                                Manifest.permission.WRITE_CONTACTS},
                                PERMISSION_RECENT_SMS);
                    } else {
                        onOffEditor.putBoolean("calls", true);
                        onOffEditor.commit();
                        Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
                        startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
                    }
                } else {
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
                    startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each code resumes the action that asked for it once every permission it requested is
        // granted. A cancelled request arrives with empty arrays and, like a denial, shows an
        // indefinite snackbar whose Settings action opens this app's details page.
        switch (requestCode) {
            case PERMISSION_PHONE_NUMBER: {
//				If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
//					Permission granted
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    createReminder();
                } else {
//					Permission denied
                    snackbar = Snackbar.make(getListView(), getString(R.string.permission_snackbar_CALL_PHONE), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // package: followed by the package name points the settings
                                    // screen at this app.
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
                return;
            }
            case PERMISSION_CONTACT_NUMBER: {
                // Indices 0 and 1 match the WRITE_CONTACTS, CALL_PHONE order of the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
//					Permission granted
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, ACTIVITY_CONTACT);
                } else {
//					Permission denied
                    snackbar = Snackbar.make(getListView(), getString(R.string.permission_snackbar_WRITE_CONTACTS), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
                return;
            }
            case PERMISSION_RECENT_CALLS: {
//				If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
//					Permission granted
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentCallsIntent = new Intent(this, BlackListRecentCallList.class);
                    startActivityForResult(recentCallsIntent, ACTIVITY_RECENT_CALLS);
                } else {
//					Permission denied
                    snackbar = Snackbar.make(getListView(), getString(R.string.permission_snackbar_Recent_calls), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
                return;
            }
            case PERMISSION_RECENT_SMS: {
                // Indices 0 to 2 follow the READ_SMS, CALL_PHONE, WRITE_CONTACTS request order.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
//					Permission granted
                    onOffEditor.putBoolean("calls", true);
                    onOffEditor.commit();
                    Intent recentSMSIntent = new Intent(this, BlackListRecentSMSList.class);
                    startActivityForResult(recentSMSIntent, ACTIVITY_RECENT_SMS);
                } else {
//					Permission denied
                    snackbar = Snackbar.make(getListView(), getString(R.string.permission_snackbar_Recent_sms), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_Settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    snackbar.show();
                }
            }
        }
    }

    /**
     * Starts an empty BlackListNewItem; its result, like every other, only triggers the list
     * reload in onActivityResult.
     */
    private void createReminder() {
        Intent i = new Intent(this, BlackListNewItem.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A tap shows the same edit, delete and clear menu as a long press.
        openContextMenu(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The list is reloaded on every result, whatever the code or outcome, so rows added or
        // edited in BlackListNewItem appear at once.
        fillData();
//		Receives number from Android Contact Pick
        if (requestCode == ACTIVITY_CONTACT && resultCode == Activity.RESULT_OK) {
            try {
                // The picked URI's last segment is the phone data row id; for example, a URI
                // ending in 42 queries Phone rows with _id = 42.
                Uri data = intent.getData();
                String lastPathSegment;
                if (data != null) {
                    lastPathSegment = data.getLastPathSegment();
                } else {
                    lastPathSegment = null;
                }
                String selection = CommonDataKinds.Phone._ID + "=?";
                String[] selectionArgs = new String[]{lastPathSegment};
                Cursor cursor = getContentResolver()
                        .query(CommonDataKinds.Phone.CONTENT_URI, null, selection, selectionArgs, null);
                startManagingCursor(cursor);
                int columnIndexNumber;
                // A null cursor leaves both indexes at 0 and skips the loop below, so the number
                // stays empty and the no-number toast shows.
                if (cursor != null) {
                    columnIndexNumber = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                } else {
                    columnIndexNumber = 0;
                }
                int columnIndexName;
                if (cursor != null) {
                    columnIndexName = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
                } else {
                    columnIndexName = 0;
                }

                String resultNumber = "";
                String resultName = "";
                if (cursor != null) {
                    // The _id selection matches at most one row, and only the last row read is
                    // kept. Values are trimmed, so a number made only of spaces counts as empty.
                    while (cursor.moveToNext()) {
                        // A null number or name throws on trim and lands in the catch, which shows
                        // the same no-number toast.
                        resultNumber = cursor.getString(columnIndexNumber).trim();
                        resultName = cursor.getString(columnIndexName).trim();
                    }
                }
                stopManagingCursor(cursor);
                if (cursor != null) {
                    cursor.close();
                }
                // A found number opens BlackListNewItem prefilled with Status false; its result
                // returns under ACTIVITY_CREATE and only reloads the list.
                if (!resultNumber.equals("")) {
                    Intent i = new Intent(this, BlackListNewItem.class);
                    i.putExtra("Status", false);
                    i.putExtra("ContactNumber", resultNumber);
                    i.putExtra("ContactName", resultName);
                    startActivityForResult(i, ACTIVITY_CREATE);
                } else {
                    Toast.makeText(this, getString(R.string.no_number_found), Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.no_number_found), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Saves the first visible row into the static field.
     */
    public void saveListScrollPosition() {
        // Stores the adapter index of the top visible row; for example, it is 12 after scrolling
        // past twelve rows.
        listScrollPosition = this.getListView().getFirstVisiblePosition();
    }

    /**
     * Restores the saved row after the adapter is replaced.
     */
    public void restoreListScrollPosition() {
        // setSelection brings the saved row back to the top of the new adapter's list.
        this.getListView().setSelection(listScrollPosition);
    }
}
