/*
 * Form for adding a blacklist number or editing an existing one. It opens either as an edit
 * (Status true with an _id extra) or as a new entry optionally prefilled from ContactNumber and
 * ContactName. The database helper is opened in onResume and closed in onPause, and populateFields
 * runs after each open, so fields only load while a connection is live. Confirm saves through
 * saveState, which inserts when mRowId is null and updates otherwise, then finishes with
 * RESULT_OK.
 */
package com.lorroria.android.ebp;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorroria.android.ebp.helpers.DBAdapter;

public class BlackListNewItem extends Activity {
	private EditText numberText;
	private EditText nameText;
	private Button mConfirmButton;
	private Button mCancelButton;
	/**
	 * Id of the row being edited or already inserted; null means the next save inserts a new row.
	 */
	private Long mRowId;
	private boolean mPrefilled;
	private DBAdapter mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbHelper = new DBAdapter(this);

		setContentView(R.layout.black_list_new_item);
		numberText = findViewById(R.id.number);
		nameText = findViewById(R.id.cName);

		mConfirmButton = findViewById(R.id.btn_black_list_confirm);
		mCancelButton = findViewById(R.id.btn_black_list_cancel);

		// mRowId is kept across recreation via onSaveInstanceState, so an edited or already saved
		// entry is updated rather than inserted again.
		mRowId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState
						.getSerializable("_id");
		// A restored screen keeps the text the user typed instead of the extras.
		mPrefilled = savedInstanceState != null;

		registerButtonListenersAndSetDefaultText();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("_id", mRowId);
	}

	protected void onPause() {
		super.onPause();
		mDbHelper.close();
	}

	protected void onResume() {
		super.onResume();
		mDbHelper.open();
		populateFields();
	}

	private void registerButtonListenersAndSetDefaultText() {
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An empty number field makes Confirm do nothing; the name may be empty.
				if (numberText.length() > 0) {
					saveState();
					setResult(RESULT_OK);
					finish();
				}
			}

		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void populateFields() {
		// Once an edit row has been loaded, mRowId is set and later resumes keep the typed text.
		// For new entries mPrefilled does the same, so the extras are applied once.
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Edit mode reads the row by id and sets mRowId, so this branch runs only on the
				// first resume.
				if (extras.getBoolean("Status")) {
					setTitle(R.string.blacklist_edit_phone_number);
					mRowId = extras.getLong("_id");
					Cursor reminder = mDbHelper.fetchReminder(mRowId);
					numberText.setText(reminder.getString(reminder
							.getColumnIndexOrThrow("PhoneNumber")));
					nameText.setText(reminder.getString(reminder
							.getColumnIndexOrThrow("CallerName")));
					reminder.close();
				} else if (!mPrefilled) {
					mPrefilled = true;
					mRowId = null;
					numberText.setText(extras.getString("ContactNumber"));
					nameText.setText(extras.getString("ContactName"));
				}
			}
		}
	}

	private void saveState() {
		String title = numberText.getText().toString();
		String body = nameText.getText().toString();
		if (mRowId == null) {
			long id = mDbHelper.createReminder(title, body);
			// A returned id above zero counts as success and is kept, so a later save from this
			// same screen updates that row.
			if (id > 0) {
				mRowId = id;
				Toast.makeText(BlackListNewItem.this, getString(R.string.task_saved_message), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BlackListNewItem.this, getString(R.string.task_unsaved_message), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			if (mDbHelper.updateReminder(mRowId, title, body)) {
				Toast.makeText(BlackListNewItem.this, getString(R.string.task_update_message), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(BlackListNewItem.this, getString(R.string.task_update_fail_message), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

}
