/*
 * Lets the user pick a contact's phone number, or a typed dialable string, and passes it to an SMS
 * compose activity as an ACTION_SENDTO intent with an smsto: URI. Contacts come from a
 * CursorLoader with id 1. It starts in onCreate, or after the permissions are granted, and
 * restarts whenever the action-bar SearchView text changes. onLoadFinished wraps the result in a
 * NewConversationAdapter and keeps it in mCursor, so a list click can read the number at the
 * clicked position. On KitKat and later, if this app is not the default SMS app, a click first
 * asks to make it the default. onActivityResult then resumes the send with the stored intentSendTo
 * and finishes, passing RESULT_OK back when compose succeeds.
 */
package com.lorroria.android.ebp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorroria.android.ebp.adapters.NewConversationAdapter;

import java.lang.reflect.Field;

public class NewConversation extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so the two must
     * stay distinct. The permission code below shares the value 1, but it arrives through a
     * different callback.
     */
    private static final int FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY = 1;
    private static final int FOR_RESULT_DEFAULT_SMS_INTENT = 2;
    private static final int PERMISSION_CONTACT_NUMBER = 1;

    //SearchViews
    SearchView mSearchView;
    /**
     * Current search text, or null when the box is empty. onCreateLoader uses it to choose between
     * the filter URI and the full list, and onLoadFinished uses it to decide whether to add a "To"
     * row.
     */
    String mCurFilter;
    /**
     * Cursor behind the list: either the loader's cursor or a MergeCursor with the typed-number
     * row at position 0. List positions index into it directly.
     */
    Cursor mCursor = null;

    //Conversation List

    Intent intentSendTo;
    NewConversationAdapter adapter;
    ListView listConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(this.getResources().getColor(R.color.sms_status_bar));
        }
        setContentView(R.layout.new_conversation);
        listConversation = findViewById(R.id.newConversationListView);
        listConversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions map one-to-one onto mCursor rows, including the "To" row, whose
                // NUMBER column holds the typed text; typing 555 and tapping the first row gives
                // smsto:555.
                mCursor.moveToPosition(position);
                Uri uri = Uri.parse("smsto:" + mCursor.getString(mCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                // Kept in a field because the default-SMS branch has to start it later from
                // onActivityResult.
                intentSendTo = new Intent(Intent.ACTION_SENDTO, uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String myPackageName = getPackageName();
                    // No default SMS app may be set, so compare against our own package name
                    if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(NewConversation.this.getApplicationContext()))) {
                        // From KitKat on, only the default SMS app may write to the SMS provider,
                        // so the user is asked to make this app the default first, and
                        // onActivityResult then continues with intentSendTo.
                        Intent intentChangeDefault = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intentChangeDefault.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                        startActivityForResult(intentChangeDefault, FOR_RESULT_DEFAULT_SMS_INTENT);
                    } else
                        startActivityForResult(intentSendTo, FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY);
                } else
                    startActivityForResult(intentSendTo, FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY);
            }
        });

        // From Marshmallow on, the loader starts only once all four runtime permissions are
        // granted; otherwise it starts from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                getSupportLoaderManager().initLoader(1, null, this);
            else {
                String permission[] = {Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
                requestPermissions(permission, PERMISSION_CONTACT_NUMBER);
            }
        } else
            getSupportLoaderManager().initLoader(1, null, this);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CONTACT_NUMBER: {
                // Results come back in the order requested in onCreate (READ_SMS, CALL_PHONE,
                // WRITE_CONTACTS, READ_CONTACTS). Any denial closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED)
                    this.getSupportLoaderManager().initLoader(1, null, this);
                else
                    finish();
            }
        }
    }

    /**
     * On a compose result, RESULT_OK is passed back to this activity's caller and the activity
     * closes either way. On a default-SMS result, accepting continues to the compose activity with
     * the stored intent, and declining closes without sending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY:
                if (resultCode == RESULT_OK)
                    NewConversation.this.setResult(RESULT_OK);
                finish();
                break;
            case FOR_RESULT_DEFAULT_SMS_INTENT:
                if (resultCode == RESULT_OK)
                    startActivityForResult(intentSendTo, FOR_RESULT_INTENT_NEWCOMPOSESMSACTIVITY);
                else
                    finish();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The MatrixCursor row built in onLoadFinished uses these same four columns in the same
        // order, so merged and plain cursors read alike in the adapter.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };
        String orderby;
        // With a filter, the provider's phone filter URI is queried with the encoded text, and
        // results are ranked by how often the contact was contacted. Without a filter, every phone
        // row is listed by name using the locale's collation.
        if (mCurFilter != null) {
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(mCurFilter));
            orderby = ContactsContract.Contacts.TIMES_CONTACTED + " DESC";
            // Both branches drop rows whose display name is null or empty and keep only contacts
            // flagged as having a phone number.
            String where = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
            return new CursorLoader(this, uri, projection, where, null,
                    orderby);
        }
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        orderby = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        String where = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
        return new CursorLoader(this, uri, projection, where, null, orderby);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            mCursor = data;
            mCursor.moveToFirst();
            if (mCurFilter != null) {
                boolean dialNumber = true;
                // The text counts as a number only if PhoneNumberUtils.isDialable accepts every
                // character; "5551234" passes, while "Ann5" fails at the first letter.
                for (int i = 0; i < mCurFilter.length(); i++) {
                    if (!PhoneNumberUtils.isDialable(mCurFilter.charAt(i))) {
                        dialNumber = false;
                        break;
                    }
                }
                if (dialNumber) {

                    // For dialable text, a one-row cursor labelled "To" holding the typed text as
                    // NUMBER goes ahead of the provider rows. This lets the user message a number
                    // that matches no contact; the "0" values fill the photo and type columns.
                    MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    builder.add("To");
                    builder.add("0");
                    builder.add(mCurFilter);
                    builder.add("0");
                    Cursor[] cursors = new Cursor[2];
                    cursors[0] = cursor;
                    cursors[1] = data;
                    // mCursor must point at the merged cursor rather than data, so click positions
                    // line up with the rows the adapter shows.
                    mCursor = new MergeCursor(cursors);
                    adapter = new NewConversationAdapter(this, mCursor);
                    listConversation.setAdapter(adapter);
                } else {
                    adapter = new NewConversationAdapter(this, data);
                    listConversation.setAdapter(adapter);
                }
            } else {
                adapter = new NewConversationAdapter(this, data);
                listConversation.setAdapter(adapter);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * SearchView whose only change is clearing its query on collapse; onCreateOptionsMenu installs
     * it as the action view.
     */
    public static class MySearchView extends SearchView {
        public MySearchView(Context context) {
            super(context);
        }

        // The normal SearchView doesn't clear its search text when
        // collapsed, so we will do this for it.
        @Override
        public void onActionViewCollapsed() {
            // Passing false sets the empty text without submitting it.
            setQuery("", false);
            super.onActionViewCollapsed();
        }
    }

    @Override
    public boolean onQueryTextChange(String queryNewText) {
        // Called when the action bar search text has changed; reload the
        // contacts with the new filter.
        String newFilter = !TextUtils.isEmpty(queryNewText) ? queryNewText : null;
        // The loader restarts only on a real change: null to null, or the same string again,
        // returns early without reloading.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        // restartLoader discards the current load and calls onCreateLoader again, which reads the
        // new mCurFilter.
        getSupportLoaderManager().restartLoader(1, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't care about this.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This code creates a SearchView for the ActionBar with the
        // event listeners set on it.
        MenuItem item = menu.add("Search");
        item.setIcon(null);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mSearchView = new MySearchView(this);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        // The view opens expanded and focused rather than as an icon, and with unlimited max width
        // it fills the bar.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.onActionViewExpanded();
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.requestFocus();

        mSearchView.setQueryHint(getResources().getString(R.string.type_a_name_or_phone_number));
        mSearchView.setBackground(new ColorDrawable(getResources().getColor(R.color.sms_toolbar)));
        
        
        // The view's internal parts are found through their framework resource names under the
        // android package, since SearchView exposes no accessors for them.
        int searchSrcTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView searchEditText = mSearchView.findViewById(searchSrcTextId);
        try {
            // Sets TextView's private mCursorDrawableRes to 0 through reflection, replacing the
            // theme's cursor drawable. Any reflection failure is swallowed, so the menu still
            // builds.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, 0); 
        } catch (Exception e) {
          
        }
        
        try {
            // SearchView's private mCloseButton is reached the same way to swap in a white close
            // icon; on failure the default icon stays.
            Field field = SearchView.class.getDeclaredField("mCloseButton");
            field.setAccessible(true);

            ImageView image = (ImageView) field.get(mSearchView);
            image.setImageResource(R.drawable.ic_close_white_24dp);
        } catch (Exception e) {

        }
        
        // The plate behind the text field gets the same toolbar colour as the view itself.
        int plateId = getResources().getIdentifier("android:id/search_plate", null, null);
        ViewGroup root = mSearchView.findViewById(plateId);
        root.setBackground(new ColorDrawable(getResources().getColor(R.color.sms_toolbar)));
     
        int searchIconId = getResources().getIdentifier("android:id/search_mag_icon", null, null);

        ImageView startIcon = mSearchView.findViewById(searchIconId);

        // The magnifier icon is given zero size as well as being hidden.
        startIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        startIcon.setVisibility(View.GONE);

        // Same framework id as searchSrcTextId, looked up again to set a light grey hint colour.
        int text_box_id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        ((TextView) mSearchView.findViewById(text_box_id)).setHintTextColor(Color.rgb(226, 226, 226));

        // The view is attached to the item before the recursive recolour, which turns every
        // TextView inside it white.
        item.setActionView(mSearchView);

        changeSearchViewTextColor(mSearchView);

        return true;
    }

    @Override
    public boolean onClose() {
        // Clearing the text fires onQueryTextChange with empty text, which resets mCurFilter to
        // null and reloads the full list. Returning true tells SearchView the close was handled.
        if (!TextUtils.isEmpty(mSearchView.getQuery()))
            mSearchView.setQuery(null, true);
        return true;
    }

    /**
     * Depth-first walk: each TextView, including EditText subclasses, is recoloured and not
     * descended into. Every ViewGroup is recursed into child by child, and null or other views are
     * ignored.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.WHITE);
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
        }
    }
}
