/*
 * Shows one SMS conversation taken from the system SMS provider and lets the user reply, call, add
 * the contact, blacklist the sender, and copy, share, delete or inspect single messages. onCreate
 * reads the launching Intent's action and data into action and inputData, starts loader 1 and
 * wires the buttons. onCreateLoader uses action to choose a number or thread query. onLoadFinished
 * fills the list, sets the toolbar title, derives address and starts background threads that mark
 * messages read. Several fields are static so the static nested dialog fragments can reach the
 * cursor, list, database helper, address and title the activity sets. Drafts are restored in
 * onCreate, rewritten in onDestroy and removed by thread id through deleteDraft.
 */
package com.lorroria.android.ebp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.android.ebp.helpers.DBAdapter;
import com.lorroria.android.ebp.helpers.DialogMessageDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ComposeSmsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both handlers are created on the thread that builds the activity. handler brings the
     * progress-bar hide back to that thread after the send delay. onDestroy clears both so no
     * pending post runs once the activity is gone.
     */
    final Handler handler = new Handler(), handlerNotification = new Handler();
    /**
     * The delete dialog stores the list's scroll state in listPosition, listTop and isDeleted
     * before it deletes a row. onLoadFinished restores it once when the reloaded cursor arrives.
     * They are static because the static dialog class writes them.
     */
    private static int listPosition;
    private static int listTop;
    private static boolean isDeleted;
    /**
     * Shared with DialogBlacklistConfirmation. It is opened in onResume and closed in onPause, so
     * writes through it are only expected while the activity is resumed.
     */
    private @SuppressLint("StaticFieldLeak") static DBAdapter mDbHelper;

    //Layout
    EditText composeText;
    TextView composeSmsCount;
    TextView emptySms;
    @SuppressLint("StaticFieldLeak")
    static ListView listSms;
    ImageButton composeSent, composeBtnCall, composeBtnBlacklist, composeBtnAddContact;

    /**
     * action and inputData come from the launching Intent. inputData is the data Uri's
     * scheme-specific part: a number or address for SEND/SENDTO, a thread id for the app's own
     * action. phoneNumber and threadId are read from the first loaded row.
     */
    String action, phoneNumber, threadId, inputData;
    /**
     * The number used to send, call, add a contact and blacklist. onLoadFinished sets it to
     * phoneNumber when that is non-empty, otherwise to inputData. It stays null until a load
     * finishes.
     */
    static String address;
    Intent intent;
    Uri data;
    /**
     * The last non-empty cursor shown in the list. Row positions from the long-press menu and the
     * delete dialog index into it, so they match the visible rows only while the adapter uses this
     * same cursor.
     */
    static Cursor mCursor;
    ComposeSmsActivityAdapter adapter;
    Toolbar toolbar;
    //Title used by the blacklist confirmation dialog
    static String blacklistDialogTitle;


    /**
     * Builds the screen. The Intent must be read before initLoader, because onCreateLoader and
     * draftTextLoad both branch on action and inputData.
     */
    @SuppressLint("PrivateResource")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.sms_status_bar));
        }

        setContentView(R.layout.compose_sms_activity);

        toolbar = findViewById(R.id.toolbarSms);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     goBackActivity();
                                                 }
                                             }
        );

        // A missing or unreadable data Uri leaves inputData null instead of stopping the activity.
        try {
            intent = getIntent();
            action = intent.getAction();
            data = intent.getData();

            if (data != null) {
                // For a Uri such as smsto:12345, the scheme-specific part is 12345.
                inputData = data.getSchemeSpecificPart();
            }

        } catch (Exception ignored) {

        }

        // Loader id 1 with this activity as callbacks. The CursorLoader watches the provider and
        // delivers a fresh cursor to onLoadFinished after changes such as a delete.
        getSupportLoaderManager().initLoader(1, null, this);

        // Opened later in onResume, not here.
        mDbHelper = new DBAdapter(this);

        listSms = findViewById(R.id.composeActivityListView);
        emptySms = findViewById(R.id.composeActivityEmptyTextView);
        composeText = findViewById(R.id.composeText);
        composeSmsCount = findViewById(R.id.composeSmsCount);
        composeSent = findViewById(R.id.composeSent);
        composeBtnCall = findViewById(R.id.composeBtnCall);
        composeBtnBlacklist = findViewById(R.id.composeBtnBlacklist);
        composeBtnAddContact = findViewById(R.id.composeBtnAddContact);

        // The row position i goes to the action-mode callback, which reads that row from mCursor
        // when a menu item is chosen.
        listSms.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                startActionMode(new ActionBarCallBack(i));
                return true;
            }
        });

        composeText.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                /*
                * int[]
                * 0 = number of messages required
                * 1 = characters used
                * 2 = characters left on current message
                */
                int[] smsCount = SmsMessage.calculateLength(s, false);

                // For a five-character plain GSM text, calculateLength returns 1 message and 155
                // units left, so the counter reads "155 / 1". At 161 characters it moves to two
                // messages.
                composeSmsCount.setText("" + smsCount[2] + " / " + smsCount[0]);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        composeSent.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {

                // An empty input sends nothing and keeps the screen unchanged.
                final String message = composeText.getText().toString();
                if (message.isEmpty()) {
                    return;
                }
                // Sending goes through ComposeSmsSentAction with the resolved address. If anything
                // here throws, the catch shows a failure toast and the text field keeps its
                // content, since it is cleared only after Sent returns.
                try {

                    ComposeSmsSentAction composeSmsSentAction = new ComposeSmsSentAction();
                    composeSmsSentAction.Sent(getApplicationContext(), address, message, 1);

                    // Clearing the field before deleting the draft means onDestroy finds no text
                    // and will not save this sent message again as a draft.
                    composeText.setText("");
                    deleteDraft();
                    // Tells an activity that started this one for a result that a message went
                    // out.
                    setResult(RESULT_OK);

                    final LinearLayout progressBarLayout = findViewById(R.id.progressBarLayout);
                    progressBarLayout.setVisibility(View.VISIBLE);

                    // The part count only sets how long the progress indicator stays visible.
                    final ArrayList parts = SmsManager.getDefault().divideMessage(message);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // For example, a message split into 3 parts keeps the bar visible
                                // for 3 * 300 + 1000 = 1900 ms. The hide depends only on this
                                // delay, not on any send callback.
                                Thread.sleep(parts.size() * 300 + 1000);
                            } catch (Exception ignored) {

                            }
                            // View visibility must change on the UI thread, so the background
                            // thread posts back through handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }).start();

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), R.string.sending_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });


        composeBtnCall.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {

                // ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
                // permission. onLoadFinished makes this button unclickable when address is not
                // dialable.
                Uri number = Uri.parse("tel:" + address);
                Intent intent = new Intent(Intent.ACTION_CALL, number);
                startActivity(intent);
            }
        });


        composeBtnBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog reads the static address, blacklistDialogTitle and mDbHelper, so it
                // relies on a finished load and a resumed activity.
                FragmentManager fm = getSupportFragmentManager();
                DialogBlacklistConfirmation b = new DialogBlacklistConfirmation();
                b.show(fm, "Blacklist Confirmation");

            }
        });


        composeBtnAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the system's new-contact screen with the phone field pre-filled with
                // address.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
                startActivity(intent);


            }
        });

        // Runs after the views are found because it writes into composeText. Any failure simply
        // leaves the field empty.
        try {
            draftTextLoad();
        } catch (Exception ignored) {

        }

    }


    /**
     * Closing here and reopening in onResume keeps the helper open only while the screen is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mDbHelper.close();

    }


    @Override
    protected void onResume() {
        super.onResume();

        mDbHelper.open();

    }


    //OnBackPressed
    @Override
    public void onBackPressed() {
        goBackActivity();
    }


    /**
     * Pending posts are removed first so the progress-bar runnable cannot touch views of a
     * destroyed activity. Then unsent text becomes a draft: the old draft of threadId is removed
     * and a new draft row is inserted with the current time. With empty text, only the old draft
     * is removed.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handlerNotification.removeCallbacksAndMessages(null);

        String smsBody = composeText.getText().toString();

        if (!smsBody.isEmpty()) {
            deleteDraft();

            // Milliseconds since the epoch, the same unit the loader sorts by and the details view
            // formats.
            long date = new Date().getTime();

            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("body", smsBody);
            values.put("type", Telephony.Sms.MESSAGE_TYPE_DRAFT);
            values.put("date", date);

            Uri newMessageUri = Uri.parse("content://sms/");
            getContentResolver().insert(newMessageUri, values);
            composeText.setText("");

            Toast.makeText(getApplicationContext(), R.string.saved_as_draft, Toast.LENGTH_SHORT).show();

        } else {
            deleteDraft();
        }
        super.onDestroy();
    }


    /**
     * getCallingActivity returns null when this activity was not started for a result, for example
     * from a plain startActivity. The null then throws, and the catch opens the MySmsManager list
     * before finishing, so the user never lands outside the app. Below KitKat the activity always
     * finishes.
     */
    private void goBackActivity() {

        // Determine the layer of previous activity && finish this activity
        // If the activity is the most top once, then stay on it
        try {
            //IF VERSION >= KITKAT(4.4)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                if (getCallingActivity().getShortClassName().equals(".MySmsManager") || getCallingActivity().getShortClassName().equals(".NewConversation") || getCallingActivity().getShortClassName().equals(".MySmsSearchManager")) {

                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {

            startActivity(new Intent(this, MySmsManager.class));
            finish();
        }
    }


    /**
     * Builds the conversation query from action. For SEND/SENDTO, a dialable inputData is compared
     * with PHONE_NUMBERS_EQUAL after stripSeparators, so "(555) 123-4567" is passed as 5551234567
     * and matches stored numbers written with or without formatting. A non-dialable address needs
     * an exact match. The app's own action filters by thread id. Rows sort by date ascending,
     * oldest first, and an unknown or missing action gives null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri smsUri = Uri.parse("content://sms/");
        String[] projection = new String[]{"_id", "read", "seen", "thread_id", "address", "date", "date_sent", "type", "body", "status", "service_center"};

        if (action != null) {
            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {

                //IF NUMBER IS DIALABLE
                if (numberIsDialable(inputData)) {

                    return new CursorLoader(this, smsUri, projection, "PHONE_NUMBERS_EQUAL(address, ?)", new String[]{PhoneNumberUtils.stripSeparators(inputData)}, "date");

                    //IF NUMBER IS NOT DIALABLE
                } else {

                    return new CursorLoader(this, smsUri, projection, "address=?", new String[]{inputData}, "date");
                }

                //Expects THREAD_ID From App Main
            } else if (action.equals("com.lorroria.android.ebp.sms.ComposeSmsActivity")) {

                return new CursorLoader(this, smsUri, projection, "thread_id=?", new String[]{inputData}, "date");

            }
        }
        return null;
    }


    /**
     * Runs on each delivered cursor, including reloads after provider changes. It rebuilds the
     * adapter every time, reads threadId and phoneNumber from the first row, and starts one
     * read-marking thread chosen by the same action branches as onCreateLoader. Any exception in
     * this method is swallowed, so a failure leaves the views as they were.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            //No messages in this conversation yet (new conversation or all deleted)
            if ((cursor.getCount() < 1)) {

                // An empty result shows the placeholder text and titles the toolbar with the raw
                // inputData, since there is no row to read an address from.
                listSms.setVisibility(View.GONE);
                emptySms.setVisibility(View.VISIBLE);
                setToolbarTitle(inputData);

                //else load cursor
            } else {
                listSms.setVisibility(View.VISIBLE);
                emptySms.setVisibility(View.GONE);
                // Kept in a static field so the long-press callback and the delete dialog can look
                // up rows by position.
                mCursor = cursor;
                cursor.moveToFirst();
                adapter = new ComposeSmsActivityAdapter(this, cursor);
                listSms.setAdapter(adapter);
                // deleteDraft and the number-based read-marking threads use this value, the latter
                // as a notification id.
                threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));

                // To mark all read and seen messages on the same thread as read and seen
                if (action != null) {
                    if ((action.equals(Intent.ACTION_SEND)) || (action.equals(Intent.ACTION_SENDTO))) {
                        //IF NUMBER IS DIALABLE
                        if (numberIsDialable(inputData)) {

                            new Thread(new updateAsReadAndSeenByDialableNumber()).start();

                            //IF NUMBER IS NOT DIALABLE
                        } else {

                            new Thread(new updateAsReadAndSeenByNonDialableNumber()).start();
                        }

                        //Expects THREAD_ID From App Main
                    } else if (action.equals("com.lorroria.android.ebp.sms.ComposeSmsActivity")) {

                        new Thread(new updateAsReadAndSeenByTHREAD_ID()).start();

                    }
                }

                // The flag is set only by a confirmed delete. It is reset after one use, so
                // ordinary reloads do not jump the list.
                if (isDeleted) {
                    listSms.setSelectionFromTop(listPosition, listTop);
                    isDeleted = false;
                }


                phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                setToolbarTitle(phoneNumber);

            }

            // When the list is empty, phoneNumber stays null and inputData becomes the address.
            if (phoneNumber != null && (!phoneNumber.isEmpty())) {

                address = phoneNumber;
            } else {
                address = inputData;
            }

            if (!numberIsDialable(address)) {
                composeBtnCall.setAlpha(0.5f);
                composeBtnCall.setClickable(false);
                RelativeLayout bottomFooter = findViewById(R.id.bottom_footer_compose_activity);
                bottomFooter.setVisibility(View.GONE);
            }

        } catch (Exception ignored) {

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Contextual menu for one long-pressed row. pos is the adapter position, and each action reads
     * that row from mCursor when chosen.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        int pos;

        ActionBarCallBack(int pos) {
            this.pos = pos;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.compose_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged.
            return false;
        }

        @SuppressLint("InlinedApi")
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // If the row cannot be read, body stays "" and copy or share act on empty text.
            String body = "";
            try {
                mCursor.moveToPosition(pos);
                body = mCursor.getString(mCursor.getColumnIndexOrThrow("body"));
            } catch (Exception ignored) {

            }

            switch (menuItem.getItemId()) {
                case R.id.cs_menu_copy_text:

                    // getSystemService can return null, so the clip is only set when a manager
                    // exists. The toast is shown either way.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("message body", body);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(getApplicationContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    actionMode.finish();

                    return true;

                case R.id.cs_menu_delete:

                    FragmentManager fm = getSupportFragmentManager();
                    // The action mode closes right away, and the dialog carries pos in its own
                    // arguments so the delete still works after the mode ends.
                    DialogDeleteConfirmation alertDialog = new DialogDeleteConfirmation(pos);
                    alertDialog.show(fm, "Delete Confirmation");

                    actionMode.finish();

                    return true;

                case R.id.cs_menu_view_details:

                    // Each field is read in its own try, so a missing column drops only that line
                    // from the details text.
                    String details = "";
                    // Month abbreviation, day, year and 12-hour time with an AM/PM marker,
                    // formatted in the default locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
                    try {
                        mCursor.moveToPosition(pos);
                        details = details + "Type: Text message";
                    } catch (Exception ignored) {

                    }

                    // If the type cannot be read it stays 0, which is not the inbox type, so the
                    // row is labelled with To and Sent like an outgoing message.
                    int type = 0;
                    try {
                        type = mCursor.getInt(mCursor.getColumnIndexOrThrow("type"));
                    } catch (Exception ignored) {

                    }

                    try {
                        String address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
                        details = (type == Telephony.Sms.MESSAGE_TYPE_INBOX ? details + "\nFrom: " + address : details + "\nTo: " + address);
                    } catch (Exception ignored) {

                    }

                    try {
                        details = details + "\nService Center: " + mCursor.getString(mCursor.getColumnIndexOrThrow("service_center"));
                    } catch (Exception ignored) {

                    }

                    // For received messages, a non-zero date_sent is shown as Sent, and the date
                    // column below is then labelled Received.
                    if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                        try {
                            long dateSent = mCursor.getLong(mCursor.getColumnIndexOrThrow("date_sent"));
                            if (dateSent != 0) {
                                details = details + "\nSent: " + dateFormat.format(dateSent);
                            }
                        } catch (Exception ignored) {

                        }
                    }

                    long date = 0;
                    try {
                        date = mCursor.getLong(mCursor.getColumnIndexOrThrow("date"));
                    } catch (Exception ignored) {

                    }

                    details = (type == Telephony.Sms.MESSAGE_TYPE_INBOX ? details + "\nReceived: " + dateFormat.format(date) : details + "\nSent: " + dateFormat.format(date));

                    // For any non-inbox row, date_sent is shown as Delivered unless it is 0 or -1.
                    if (type != Telephony.Sms.MESSAGE_TYPE_INBOX) {
                        try {
                            long sent_date = mCursor.getLong(mCursor.getColumnIndexOrThrow("date_sent"));
                            if ((sent_date != 0) && (sent_date != -1)) {
                                details = details + "\nDelivered: " + dateFormat.format(sent_date);
                            }
                        } catch (Exception ignored) {

                        }
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The assembled multi-line text is handed to the details dialog, which is
                    // shown without a title bar.
                    DialogMessageDetails dialogFragment = new DialogMessageDetails(details);
                    dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

                    dialogFragment.show(fragmentManager, "SMS Details");

                    actionMode.finish();

                    return true;

                case R.id.cs_menu_share:

                    // Offers the body as plain text through the system chooser.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title)));

                    actionMode.finish();

                    return true;

                // Unhandled item ids return false so the framework can handle them.
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
    }


    /**
     * Sets both the toolbar title and blacklistDialogTitle from the first match in this order: the
     * contact's display name from PhoneLookup; a locale-formatted number on Lollipop and later for
     * dialable input; otherwise the raw number. formatNumber may return null when it cannot
     * format, and the check below then falls back to the raw number. A failed lookup also falls
     * back to the raw number, and the finally block closes the contact cursor on every path.
     */
    public void setToolbarTitle(String phoneNumber) {

        if (phoneNumber != null && (!phoneNumber.isEmpty())) {

            //IF CONTACT NOT FOUND IN PHONE THEN SHOW ONLY PHONE NUMBERS ON TITLE
            Cursor contactCursor = null;
            try {
                contactCursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                //TITLE FOR DIALOGUE OF BLACKLIST CONFIRMATION
                //FIRST ASSIGN NUMBER AS TITLE
                String _blacklistDialogTitle = phoneNumber;
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    //SHOW CONTACT NAME IF SAVED IN PHONE
                    String title = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    toolbar.setTitle(title);
                    //When title is contact name
                    _blacklistDialogTitle = title;

                    //SHOWING NUMBER IF NUMBER HAVE NO CONTACT NAME IN PHONE
                } else if (numberIsDialable(phoneNumber)) {

                    String formattedNumber;
                    //ON LOLLIPOP OR >
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //GET COUNTRY CODE
                        final String CountryID = Locale.getDefault().getCountry();
                        //NOW RETURNING FORMATTED NUMBER
                        formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber, CountryID);
                        _blacklistDialogTitle = formattedNumber;

                    } else {
                        //OLD MODE WITHOUT LOCAL STANDARD NUMBER FORMATTING
                        formattedNumber = phoneNumber;
                    }

                    if (formattedNumber != null && !formattedNumber.isEmpty()) {
                        toolbar.setTitle(formattedNumber);
                        //When title is PhoneNumber also No Contact name is saved
                        _blacklistDialogTitle = formattedNumber;
                    } else {
                        toolbar.setTitle(phoneNumber);
                        _blacklistDialogTitle = phoneNumber;
                    }
                } else {
                    toolbar.setTitle(phoneNumber);
                    _blacklistDialogTitle = phoneNumber;
                }

                blacklistDialogTitle = _blacklistDialogTitle;

            } catch (Exception e) {
                //Fall back to the plain number if the lookup fails
                toolbar.setTitle(phoneNumber);
                blacklistDialogTitle = phoneNumber;
            } finally {

                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
            //IF PHONE NUMBER IS NULL/EMPTY(new conversation/draft) APPLY INPUT_DATA
        } else {

            toolbar.setTitle(inputData);
            blacklistDialogTitle = inputData;
        }
    }


    /**
     * Removes brackets, slashes, commas, dots, stars, semicolons, hashes, dashes, spaces and the
     * letter N. For example "(555) 123-4567" becomes "5551234567", and "12#34" becomes "1234".
     */
    public String normalizePhoneNumberSpaceOut(String phoneNumber) {

        return phoneNumber.replace("(", "").replace("/", "").replace(")", "").replace("N", "").replace(",", "").replace(".", "").replace("*", "").replace(";", "").replace("#", "").replace("-", "").replace(" ", "");
    }


    public boolean numberIsDialable(String phoneNumber) {

        phoneNumber = normalizePhoneNumberSpaceOut(phoneNumber);
        int stringLength = phoneNumber.length();
        for (int i = 0; i < stringLength; i++) {
            if (!PhoneNumberUtils.isDialable(phoneNumber.charAt(i))) {

                return false;
            }
        }

        return true;
    }


    @SuppressLint("InlinedApi")
    private void draftTextLoad() {

        String[] projection = new String[]{"body"};
        Cursor draftCursor = null;
        Uri draftUri = Uri.parse("content://sms/draft");
        try {

            if (action != null) {

                if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {

                    //IF NUMBER IS DIALABLE
                    if (numberIsDialable(inputData)) {
                        draftCursor = getContentResolver().query(draftUri, projection, "PHONE_NUMBERS_EQUAL(address, ?)", new String[]{PhoneNumberUtils.stripSeparators(inputData)}, null);

                        if (draftCursor != null && draftCursor.moveToFirst()) {
                            composeText.setText(draftCursor.getString(draftCursor.getColumnIndexOrThrow("body")));
                            composeText.setSelection(composeText.getText().length());
                        }

                        //IF NUMBER IS NOT DIALABLE
                    } else {

                        draftCursor = getContentResolver().query(draftUri, projection, "address=?", new String[]{inputData}, null);

                        if (draftCursor != null && draftCursor.moveToFirst()) {

                            composeText.setText(draftCursor.getString(draftCursor.getColumnIndexOrThrow("body")));
                            composeText.setSelection(composeText.getText().length());
                        }
                    }

                    //Expects THREAD_ID From App Main
                } else if (action.equals("com.lorroria.android.ebp.sms.ComposeSmsActivity")) {

                    draftCursor = getContentResolver().query(draftUri, projection, "thread_id=?", new String[]{inputData}, null);

                    if (draftCursor != null && draftCursor.moveToFirst()) {
                        composeText.setText(draftCursor.getString(draftCursor.getColumnIndexOrThrow("body")));
                        composeText.setSelection(composeText.getText().length());
                    }
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (draftCursor != null) {
                draftCursor.close();
            }

        }
    }


    @SuppressLint("InlinedApi")
    private void deleteDraft() {

        Cursor mCursorTid = null;
        Uri draftUri = Uri.parse("content://sms/draft");
        try {
            mCursorTid = getContentResolver().query(draftUri, new String[]{"_id"}, "thread_id=?", new String[]{threadId}, null);

            if (mCursorTid != null && mCursorTid.moveToFirst()) {
                draftUri = Uri.parse("content://sms/" + mCursorTid.getString(mCursorTid.getColumnIndexOrThrow("_id")));
                getContentResolver().delete(draftUri, null, null);
            }

        } catch (Exception ignored) {

        } finally {
            if (mCursorTid != null) {
                mCursorTid.close();
            }
        }

    }


    /**
     * Static so the FragmentManager can recreate it with its no-argument constructor. It therefore
     * reads address, blacklistDialogTitle and mDbHelper from the activity's static fields. On
     * confirm, the saved name is empty when the title equals the address. When the title shows a
     * contact name or a formatted number that differs from address, that title is saved as the
     * name. A returned row id above 0 counts as saved.
     */
    public static class DialogBlacklistConfirmation extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(blacklistDialogTitle)
                    .setMessage(getResources().getString(R.string.do_you_want_to_blacklist_this_number))
                    .setPositiveButton(getResources().getString(R.string.btn_BlackList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            String blackListContactName = address.equals(blacklistDialogTitle) ? "" : blacklistDialogTitle;
                            long id = mDbHelper.createReminder(address, blackListContactName);
                            if (id > 0) {
                                Toast.makeText(getActivity(), getString(R.string.blacklisted_wont_be_notified_anymore), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.task_unsaved_message), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    }).create();

        }
    }


    /**
     * Confirms and deletes one message. Saving pos in the arguments lets a recreated dialog, built
     * with the empty constructor, still read it in onCreateDialog. On confirm, the list's scroll
     * state is captured before the delete. For example, first visible row 12 whose top is 30 px
     * above the padding gives listPosition 12 and listTop -30. The loader's reload then restores
     * that position through isDeleted.
     */
    @SuppressLint("ValidFragment")
    public static class DialogDeleteConfirmation extends DialogFragment {
        int pos;

        public DialogDeleteConfirmation() {
        }

        DialogDeleteConfirmation(int pos) {
            this.pos = pos;
            // Kept for a recreated dialog.
            Bundle arguments = new Bundle();
            arguments.putInt("pos", pos);
            setArguments(arguments);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            pos = getArguments().getInt("pos");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.delete_this_message))
                    .setMessage(getResources().getString(R.string.this_action_cannot_be_undone))
                    .setPositiveButton(getResources().getString(R.string.cs_menu_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            try {

                                listPosition = listSms.getFirstVisiblePosition();
                                View v = listSms.getChildAt(0);
                                listTop = (v == null) ? 0 : (v.getTop() - listSms.getPaddingTop());
                                isDeleted = true;

                                mCursor.moveToPosition(pos);

                                long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));

                                Uri messageUri = Uri.parse("content://sms/" + id);
                                // The row is removed by its _id from mCursor at pos. The provider
                                // change makes the loader deliver a new cursor, which updates the
                                // list.
                                getActivity().getContentResolver().delete(messageUri, null, null);

                                Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();


                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            }

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    }).create();
        }

    }


    /**
     * Runs on its own thread. It cancels the notification whose id is the numeric threadId, and a
     * non-numeric or null id is caught and skipped. It then sets read and seen to 1 on unread rows
     * whose address loosely matches the stripped number. Rows already read are not touched.
     */
    @SuppressLint("InlinedApi")
    public class updateAsReadAndSeenByDialableNumber implements Runnable {
        @Override
        public void run() {

            //Dismiss current SMSThread notification
            try {

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(Integer.parseInt(threadId));

            } catch (Exception ignored) {

            }

            try {
                ContentValues values = new ContentValues();
                values.put("read", 1);
                values.put("seen", 1);
                getContentResolver().update(Uri.parse("content://sms/"), values, "PHONE_NUMBERS_EQUAL(address, ?) AND read=0", new String[]{PhoneNumberUtils.stripSeparators(inputData)});

            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Same steps as the dialable variant, but rows are matched by exact address, which suits
     * senders with letters.
     */
    @SuppressLint("InlinedApi")
    public class updateAsReadAndSeenByNonDialableNumber implements Runnable {
        @Override
        public void run() {

            //Dismiss current SMSThread notification
            try {

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(Integer.parseInt(threadId));
            } catch (Exception ignored) {

            }

            try {
                ContentValues values = new ContentValues();
                values.put("read", 1);
                values.put("seen", 1);
                getContentResolver().update(Uri.parse("content://sms/"), values, "address=? AND read=0", new String[]{inputData});

            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Here inputData is the thread id: it is both the notification id to cancel and the thread
     * filter for the read and seen update.
     */
    @SuppressLint("InlinedApi")
    public class updateAsReadAndSeenByTHREAD_ID implements Runnable {
        @Override
        public void run() {

            //Dismiss current SMSThread notification
            try {

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(Integer.parseInt(inputData));
            } catch (Exception ignored) {

            }

            try {
                ContentValues values = new ContentValues();
                values.put("read", 1);
                values.put("seen", 1);
                getContentResolver().update(Uri.parse("content://sms/"), values, "thread_id=? AND read=0", new String[]{inputData});

            } catch (Exception ignored) {

            }
        }
    }
}
