/*
 * Shows a form for creating or editing one row of phone number and caller name through DBAdapter.
 * The intent extras choose the mode: "Status" true loads the row named by "_id" for editing,
 * "Status" false starts a new row prefilled from "ContactNumber" and "ContactName", and no extras
 * gives a blank form with the name field hidden. The database helper is opened in onResume before
 * populateFields reads from it, and closed in onPause. Confirm calls saveState, which inserts or
 * updates depending on whether mRowId is set, then finishes with RESULT_OK.
 */
package com.lorroria.android.ebp.blacklist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorroria.android.ebp.R;
import com.lorroria.android.ebp.helpers.DBAdapter;

public class BlackListNewItem extends Activity
{

    private EditText numberText, nameText;
    private Button mConfirmButton, mCancelButton;
    /**
     * Null means the next save inserts a new row, and non-null means it updates that row; a
     * successful insert sets it, so a repeated save would update the row it just created.
     */
    private Long mRowId;
    /**
     * Set once the fields have been filled from contact extras or the activity has been restored,
     * so later onResume calls do not refill them.
     */
    private boolean mPrefilled;
    private DBAdapter mDbHelper;
    private boolean buyProDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDbHelper = new DBAdapter(this);
        setContentView(R.layout.black_list_new_item);
        numberText = findViewById(R.id.number);
        nameText = findViewById(R.id.cName);
        mConfirmButton = findViewById(R.id.btn_black_list_confirm);
        mCancelButton = findViewById(R.id.btn_black_list_cancel);
        // A restored row id, or a restored new entry, makes populateFields skip prefilling, so the
        // user's edits are not overwritten after the activity is recreated.
        mRowId = (savedInstanceState != null) ? (Long) savedInstanceState.getSerializable("_id") : null;
        mPrefilled = savedInstanceState != null;
        registerButtonListenersAndSetDefaultText();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null id is stored too and comes back as null, so a recreated new-entry form still
        // inserts.
        outState.putSerializable("_id", mRowId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mDbHelper.close();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mDbHelper.open();
        populateFields();
    }

    private void registerButtonListenersAndSetDefaultText()
    {
        mConfirmButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View view)
            {
                // An empty number field makes the button do nothing, and the activity stays open.
                if (numberText.length() > 0)
                {
                    saveState();
                    if (buyProDialog)
                    {
                        SharedPreferences prefs = getSharedPreferences("dialogPreferences", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dialog", true);
                        editor.commit();
                    }
                    // RESULT_OK is returned after any save attempt, even when the insert or update
                    // failed; only the toast differs.
                    setResult(RESULT_OK);
                    finish();
                }

            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                finish();
            }

        });

    }

    private void populateFields()
    {
        Cursor reminder;
        Bundle extras = getIntent().getExtras();
        // With no extras the form collects only a number, and the hidden name field saves as an
        // empty string.
        if (extras == null) nameText.setVisibility(View.GONE);
        // Once mRowId is set, the database is not read again, so resuming after a pause keeps the
        // user's edits in edit mode.
        if ((mRowId == null) && (extras != null))
        {
            if (extras.getBoolean("Status"))
            {
                setTitle(R.string.blacklist_edit_phone_number);
                // getLong returns 0 when "_id" is absent, and that value is then passed to
                // fetchReminder.
                mRowId = extras.getLong("_id");
                reminder = mDbHelper.fetchReminder(mRowId);
                numberText.setText(reminder.getString(reminder.getColumnIndexOrThrow("PhoneNumber")));
                nameText.setText(reminder.getString(reminder.getColumnIndexOrThrow("CallerName")));
                reminder.close();
            }
            else if (!mPrefilled)
            {
                mPrefilled = true;
                mRowId = null;
                numberText.setText(extras.getString("ContactNumber"));
                nameText.setText(extras.getString("ContactName"));
            }

        }
    }

    private void saveState()
    {
        // The mode is decided only by mRowId, not by the "Status" extra.
        if (mRowId == null) addToBlackList();
        else editToBlackList();
    }

    private void addToBlackList()
    {
        String callerNumber = numberText.getText().toString();
        String callerName = nameText.getText().toString();
        long id = mDbHelper.createReminder(callerNumber, callerName);

        // Only a positive id counts as saved; 0 or a negative value leaves mRowId null, so the
        // next confirm tries another insert.
        if (id > 0)
        {
            mRowId = id;
            Toast.makeText(this, getString(R.string.task_saved_message), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(this, getString(R.string.task_unsaved_message), Toast.LENGTH_SHORT).show();
    }

    private void editToBlackList()
    {
        String callerNumber = numberText.getText().toString();
        String callerName = nameText.getText().toString();
        boolean updateStatus = mDbHelper.updateReminder(mRowId, callerNumber, callerName);
        if (updateStatus)
            Toast.makeText(this, getString(R.string.task_update_message), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getString(R.string.task_update_fail_message), Toast.LENGTH_SHORT).show();
    }

}
